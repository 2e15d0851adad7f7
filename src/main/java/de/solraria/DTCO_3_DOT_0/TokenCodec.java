/*
 * Static helpers that turn a 62F90B reply into a token, stored in SessionTokenHolder as a side
 * effect. They also hash hex strings into the 8-character checksum appended to signed commands.
 */
package de.solraria.DTCO_3_DOT_0;

import evnoria.continental.dtco.bt.activities.BtUtils;

/**
 * Token and checksum of the signed DTCO 3.0 commands: command + token + checksum, where the
 * checksum covers command + token + the session secret of the pairing.
 */
public class TokenCodec {

	/**
	 * Session secret made from the 8-character token that the user types when pairing. It is
	 * used as typed.
	 */
	public static String digestToken(String token) {
		return token;
	}

	/**
	 * Token from a 62F90B reply: the data after "62F90B". It is stored in SessionTokenHolder and
	 * returned.
	 */
	public static String encode(String reply) {
		// "62F90B" is six characters, so the rest of the reply is the token. A reply shorter than
		// six throws StringIndexOutOfBoundsException.
		String token = reply.substring(6);
		SessionTokenHolder.getInstance().store(token, System.currentTimeMillis());
		return token;
	}

	/**
	 * CRC32 (Crc.CrcParams.CRC32) of the bytes that the hex string stands for, as 8 uppercase hex
	 * characters.
	 */
	public static String checksum(String data) {
		long crc = new Crc(Crc.CrcParams.CRC32).checksum(BtUtils.hexToBytes(data));
		// %08X pads with zeros and uppercases, so a CRC of 0x1a2b becomes "00001A2B".
		return String.format("%08X", crc);
	}
}
