package de.solraria.DTCO_3_DOT_0;

/**
 * Table-driven CRC. The bitwise compute builds the 256-entry table and also works on its own.
 */
public class Crc {
	public static class CrcParams {
		/**
		 * Width 32, reflected in and out, with init 0 and xorOut 0. With these values results
		 * differ from java.util.zip.CRC32.
		 */
		public static final CrcParams CRC32 = new CrcParams(32, 0x04c11db7, 0,
				true, true, 0);
		private int width;
		private long poly;
		private boolean reflectIn;
		private boolean reflectOut;
		private long init;
		private long xorOut;

		public CrcParams(int width, long poly, long init, boolean reflectIn,
				boolean reflectOut, long xorOut) {
			this.width = width;
			this.poly = poly;
			this.reflectIn = reflectIn;
			this.reflectOut = reflectOut;
			this.init = init;
			this.xorOut = xorOut;
		}

		public CrcParams(CrcParams rhs) {
			this.width = rhs.width;
			this.poly = rhs.poly;
			this.reflectIn = rhs.reflectIn;
			this.reflectOut = rhs.reflectOut;
			this.init = rhs.init;
			this.xorOut = rhs.xorOut;
		}
	}

	/**
	 * Reverses the lowest w bits and keeps the bits above them, e.g. reflect(0x0103, 8) = 0x01C0.
	 */
	private static long reflect(final long v, final int w) {
		long result = v;
		for (int i = 0; i < w; ++i) {
			final long m = 1l << (w - i - 1);
			if ((v & (1l << i)) != 0) {
				result |= m;
			} else {
				result &= ~m;
			}
		}
		return result;
	}

	/**
	 * Compute the CRC value using the raw algorithm
	 * 
	 * @param params
	 *            : the CRC parameters
	 * @param buf
	 *            : the input data
	 * @return the CRC value
	 */
	public static long compute(final CrcParams params, final byte[] buf) {
		long crc = params.init;
		// For width 32: topbit 0x80000000, mask 0xFFFFFFFF. For width 64 the mask wraps to all
		// ones.
		final long topbit = (1l << (params.width - 1));
		final long mask = ((topbit << 1) - 1);

		for (int i = 0; i < buf.length; ++i) {
			long b = buf[i] & 0xff;
			if (params.reflectIn) {
				b = reflect(b, 8);
			}
			// Requires width >= 8, otherwise the shift count is negative.
			crc ^= (b << (params.width - 8));

			for (int j = 0; j < 8; ++j) {
				if ((crc & topbit) != 0) {
					// The register is not masked inside the loop; the final & mask drops bits
					// above width.
					crc = params.poly ^ (crc << 1);
				} else {
					crc <<= 1;
				}
			}
		}

		if (params.reflectOut) {
			crc = reflect(crc, params.width);
		}

		return (crc ^ params.xorOut) & mask;
	}

	private CrcParams params;
	private long init;
	private long[] table;
	private long mask;

	/**
	 * Constructs a new CRC computation context
	 * 
	 * @param params
	 *            : the very well known CRC parameters
	 */
	public Crc(final CrcParams params) {

		this.params = new CrcParams(params);
		// The reflected update loop shifts right, so the initial value must be in reflected bit
		// order.
		this.init = (params.reflectIn ? reflect(params.init, params.width)
				: params.init);
		// A shift by 64 would wrap to 1 in Java, so width 64 is special-cased to give all ones.
		this.mask = ((params.width >= 64 ? 0 : (1l << params.width)) - 1);
		this.table = new long[256];

		final CrcParams tableParams = new CrcParams(params);
		tableParams.init = 0;
		// Table entries keep the input bit order of the register. finish then reflects only when
		// output order differs.
		tableParams.reflectOut = tableParams.reflectIn;
		tableParams.xorOut = 0;

		final byte[] buf = new byte[1];
		for (int i = 0; i < 256; ++i) {
			buf[0] = (byte) i;
			this.table[i] = compute(tableParams, buf);
		}
	}

	/**
	 * Returns the initial value of the CRC.
	 * 
	 * @return the initial value of the CRC.
	 */
	public long getInit() {
		return this.init;
	}

	/**
	 * Computes the final crc value from an intermediate crc value
	 * 
	 * @param crc
	 *            : the input
	 * @return the final crc value
	 */
	public long finish(long crc) {
		if (this.params.reflectOut != this.params.reflectIn) {
			crc = reflect(crc, this.params.width);
		}
		return (crc ^ this.params.xorOut) & this.mask;
	}

	/**
	 * Updates a CRC computation with some additional data
	 * 
	 * @param crc
	 *            : the intermediate crc value
	 * @param buf
	 *            : the input data
	 * @return the updated CRC
	 */
	public long update(final long crc, final byte[] buf) {
		return this.updateRange(crc, buf, 0, buf.length);
	}

	/**
	 * Updates a CRC computation with some additional data
	 * 
	 * @param crc
	 *            : the intermediate crc value
	 * @param buf
	 *            : the input data
	 * @param offset
	 *            : offset within the buffer
	 * @param length
	 *            : the number of bytes to compute
	 * @return the updated CRC
	 */
	public long updateRange(long crc, final byte[] buf, final int offset,
			final int length) {

		if (this.params.reflectIn) {
			for (int i = 0; i < length; ++i) {
				// (byte) crc takes the low 8 bits of the register, which the reflected form
				// consumes first.
				crc = ((crc >>> 8) ^ this.table[(buf[offset + i] ^ (byte) crc)
						& 0xff]);
			}
		} else {
			for (int i = 0; i < length; ++i) {
				// High bits left above width by <<8 do not reach the index, because the cast keeps
				// only bits width-8 to width-1. finish masks them off.
				crc = ((crc << 8) ^ this.table[(buf[offset + i] ^ (byte) (crc >>> (this.params.width - 8)))
						& 0xff]);
			}
		}

		return crc;
	}

	/**
	 * Computes the crc of a buffer
	 * 
	 * @param buf
	 *            : the input
	 * @return the {@link Crc} value
	 */
	public long checksum(final byte[] buf) {
		// An empty buffer yields finish(init).
		return this.finish(this.update(this.getInit(), buf));
	}
}
