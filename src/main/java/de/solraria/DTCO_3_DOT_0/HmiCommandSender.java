/*
 * Builds and sends the HMI requests of the DTCO 3.0 screens in two steps. A 7103F011 reply goes to
 * handleSessionStatus, which either opens the HMI session, asks for the DTCO time or shows a
 * status dialog. handleSessionStatusAndSend skips the time request while SessionTokenHolder still
 * counts its token as fresh. The time reply then goes to sendWithChecksum, which appends token and
 * checksum and passes the message to Notifier for the screen's listener. The token and checksum
 * come from TokenCodec, the secret from the SessionData singleton.
 */
package de.solraria.DTCO_3_DOT_0;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.service.DeviceSession;

import de.solraria.main.activity.R;
import de.solraria.util.CodeUtils;

/**
 * Sends the HMI commands of the DTCO 3.0 screens. A command needs an open HMI session (routine
 * F011) and is signed with a token from the DTCO time (22F90B) and a checksum, see TokenCodec.
 * Raw requests go out through the session; a signed command is handed to the screen's
 * MessageListener, which writes it to its session.
 */
public class HmiCommandSender {

	private String cardNumberBits;

	private String cardCodeBits;

	public HmiCommandSender() {
	}

	public HmiCommandSender(String cardNumberBits, String cardCodeBits) {
		this.cardNumberBits = cardNumberBits;
		this.cardCodeBits = cardCodeBits;
	}

	public static String hexToBinary(String hex) {
		return CodeUtils.hexToBinary(hex);
	}

	public String computeChecksum(String data) {
		return TokenCodec.checksum(data);
	}

	public String storeTimestampToken(String reply) {
		return TokenCodec.encode(reply);
	}

	/**
	 * Handles a 7103F011 reply: status "00" (no HMI session) opens one with 3101F011, "10"
	 * (session open) asks for the DTCO time with 22F90B, whose reply the screen signs its command
	 * with. Any other status is shown in a dialog.
	 */
	public static void handleSessionStatus(DeviceSession session, String reply, Activity activity) {
		// a short (negative) reply has no status: its dialog says that conditions were not correct
		String status = reply.length() < 10 ? "" : reply.substring(8, 10);
		if (status.equals("00")) {
			send(session, BtUtils.hexToBytes("3101F011"));
		} else if (status.equals("10")) {
			send(session, new byte[] { 0x22, (byte) 0xF9, 0x0B });
		} else {
			showStatusDialog(activity, status);
		}
	}

	/**
	 * Like handleSessionStatus, but with an open session and a fresh token the command is sent
	 * at once.
	 */
	public static void handleSessionStatusAndSend(DeviceSession session, String reply,
			Notifier.MessageListener listener, String command, Activity activity) {
		String status = reply.length() < 10 ? "" : reply.substring(8, 10);
		// Both conditions are needed: an open session ("10") and a token younger than the holder's
		// limit. Otherwise the normal flow runs, and the command waits for a new time reply.
		if (status.equals("10") && SessionTokenHolder.getInstance().isFresh(System.currentTimeMillis())) {
			sendWithOptionalChecksum(listener, command, true, SessionTokenHolder.getInstance().getToken());
		} else {
			handleSessionStatus(session, reply, activity);
		}
	}

	/**
	 * Signs the command with the token taken from a 62F90B reply.
	 */
	public static void sendWithChecksum(Notifier.MessageListener listener, String command, String reply) {
		sendWithOptionalChecksum(listener, command, false, reply);
	}

	/**
	 * Sends command + token + checksum. With haveToken the last argument is the token itself,
	 * otherwise the 62F90B reply that it is taken from.
	 */
	public static void sendWithOptionalChecksum(Notifier.MessageListener listener, String command,
			boolean haveToken, String tokenOrReply) {
		// encode also stores the extracted token in SessionTokenHolder with the current time.
		String token = haveToken ? tokenOrReply : TokenCodec.encode(tokenOrReply);
		String message = command + token;
		String secret = SessionData.getInstance().getDriverCardNumber();
		// The checksum covers command, token and secret, but only command and token are sent, so
		// the receiver needs the same secret to check it. With no secret stored, only command and
		// token are hashed. All parts must be hex, because checksum decodes its input to bytes.
		message += TokenCodec.checksum(message + (secret == null ? "" : secret));
		Notifier.getInstance().deliver(listener, message);
	}

	private static void send(DeviceSession session, byte[] command) {
		if (session != null) {
			// Writes the bytes and passes the write's result to sendTagged with tag 2. Without a
			// session nothing is sent and no error is raised.
			session.sendTagged(session.write(command), 2);
		}
	}

	private static void showStatusDialog(final Activity activity, String status) {
		final int messageId;
		// Maps the status to a message: "01" to confirm_hmi_message, "20" or "21" to
		// session_rejected, and anything else, including the empty status of a short reply, to
		// conditions_not_Correct.
		if (status.equals("01")) {
			messageId = R.string.confirm_hmi_message;
		} else if (status.equals("20") || status.equals("21")) {
			messageId = R.string.session_rejected;
		} else {
			messageId = R.string.conditions_not_Correct;
		}
		// The dialog is built inside runOnUiThread, so callers need not be on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.confirm_hmi_dialog);
				TextView text = (TextView) dialog.findViewById(R.id.message);
				text.setText(activity.getString(messageId));
				Button cancel = (Button) dialog.findViewById(R.id.buton_cancel);
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel closes both the dialog and the activity that asked.
						dialog.dismiss();
						activity.finish();
					}
				});
				try {
					dialog.show();
				} catch (Exception e) {
					// the activity is no longer shown
				}
			}
		});
	}
}
