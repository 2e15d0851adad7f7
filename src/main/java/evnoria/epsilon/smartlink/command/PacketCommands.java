/*
 * Builds fixed two- and four-byte commands through DeviceSession.read, which creates a
 * session-tagged event packet, and recognises acknowledgements by packet type and leading bytes.
 */
package evnoria.epsilon.smartlink.command;

import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;

public class PacketCommands {
	public static Packet initCommand(DeviceSession aDevice) {
		Packet command = aDevice.read(2);
		command.setByteAt(0, (byte) 0x36);
		command.setByteAt(1, (byte) 0x06);
		
		return command;
	}
	
	public static Packet setCommand(DeviceSession aDevice, int aPeriod) {
		Packet command = aDevice.read(4);
		command.setByteAt(0, (byte) 0x83);
		command.setByteAt(1, (byte) 0x76);
		command.setShortAt(2, aPeriod);
		
		return command;
	}
	
	public static boolean isInitAck(Packet aPacket) {
		return (aPacket.getType() == 1) && (aPacket.getByteAt(0) == (byte) 0x76);
	}
	
	public static boolean isStatusAck(Packet aPacket) {
		// A type 1 packet with 0x7f and 0x78 at offsets 0 and 2 is a status ack; ResponseChecker
		// treats the same bytes on type 0 as an error.
		return (aPacket.getType() == 1) && (aPacket.getByteAt(0) == 0x7f) && (aPacket.getByteAt(2) == 0x78);
	}
}
