/*
 * Flags a type 0 packet whose bytes 0 and 2 are 0x7f and 0x78 as an error response.
 */
package evnoria.epsilon.smartlink.command;

import evnoria.epsilon.smartlink.service.Packet;

public class ResponseChecker {
	public static boolean isErrorResponse(Packet aPacket) {
		return (aPacket.getType() == 0) && (aPacket.getByteAt(0) == 0x7f) && (aPacket.getByteAt(2) == 0x78);
	}
}
