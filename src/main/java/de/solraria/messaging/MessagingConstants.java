/*
 * Holds the shared texts through which components meet: preference keys written by one screen and
 * read by another, extras of the COMMUNICATE_DATA broadcast, and the DTCO request and reply
 * identifiers compared against replies. Besides the final constants it keeps a few mutable static
 * fields that act as process-wide state: the co-driver card parts, PendingRequest and the HexCodes
 * region fields. These start as null, false or 0 and hold whatever was last assigned until the
 * process ends.
 */
package de.solraria.messaging;

import android.Manifest;

/**
 * Keys, broadcast names and DTCO identifiers shared by the screens and services. Requests are
 * UDS ReadDataByIdentifier commands ("22" + identifier) and responses hold the identifier that
 * the callers compare with characters 2 to 6 of a "62" reply. Values that are not known are
 * left empty.
 */
public class MessagingConstants {

	/** Joins two texts, e.g. a value and its unit. */
	public static final String separator = " ";

	/** Local broadcast sent by ChangeActivityService and received by VdoCounter. */
	public static final String communicateDataAction = "de.solraria.messaging.COMMUNICATE_DATA";
	/** Extra of that broadcast: a message to show in a dialog. */
	public static final String showInfoDialogAction = "show info dialog";
	/** Extra of that broadcast: "1" opens the change-activity screen, "0" starts pairing. */
	public static final String statusMessageAction = "status message";
	/** Preference holding the message shown by OnGoingNotificationAlert. */
	public static final String transferMessageAction = "transfer message";

	// Reminder preferences and bundle keys
	public static final String alarmTimeKey = "alarm time";
	/**
	 * These texts are the stored preference names, so changing one leaves values saved under the
	 * old text unread.
	 */
	public static final String alarmStatusKey = "alarm status";
	public static final String manualAlarmSetKey = "manual alarm set";
	public static final String hourKey = "alarm hour";
	public static final String minuteKey = "alarm minute";
	public static final String alarmTimeSetting = "alarm time setting";
	public static final String hoursSavedKey = "hours saved";
	public static final String minutesSavedKey = "minutes saved";

	// Driver data read in the application settings
	public static final String driverNameKey = "driver name";
	/**
	 * Settings keys differ from the dtco-prefixed keys in DtcoIdentifiers, e.g. "driver card
	 * number" against "dtco driver card number", so values entered in the settings and values read
	 * from the DTCO are stored apart.
	 */
	public static final String driverCardNumberKey = "driver card number";
	public static final String coDriverNameKey = "co driver name";
	public static final String coDriverCardNumberKey = "co driver card number";
	/**
	 * Not final: null until some code assigns them, and visible to every class in the process.
	 */
	public static String coDriverCardPrefix;
	public static String coDriverCardRemainder;

	public static final String dtcoVersionKey = "dtco version";
	/** The VRN is written under dtcoVrnKey and read under vrnKey and "vrn": one preference. */
	public static final String dtcoVrnKey = "vrn";
	public static final String vrnKey = dtcoVrnKey;
	public static final String smartlinkPinKey = "smartlink pin";
	public static final String smartlinkSerialNoKey = "smartlink serial no";

	/**
	 * Interface number of the init command in ApplicationSettingsFront.sendCommand, next to the
	 * packet builders 0 to 3.
	 */
	public static final int sessionCode = 4;

	/**
	 * Both permissions sit in one array, so a single request asks for fine and coarse location
	 * together.
	 */
	public static final String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * cardStatus holds the same text as DtcoIdentifiers.dtcoResponseF903, so either name matches
	 * the same reply.
	 */
	public static class ResponseIds {
		/** Identifier of the status reply that EntryVehicle_3_Dot_0 reads on connect, as its twin EntryVehicle reads F903. */
		public static final String cardStatus = "F903";
	}

	public static class SettingKeys {
		/** Int preference, 1 or 0: whether gaps are filled with the status "00" or "04". */
		public static final String gapFillRemoteControlKey = "gap fill remote control";
	}

	/** Device address and PIN of the connection that is being set up. */
	public static class PendingRequest {
		/**
		 * Static and not final: the values of the last setup stay in place until overwritten, and
		 * are null before the first one.
		 */
		public static String pendingParam;
		public static String pendingValue;
	}

	public static class DtcoIdentifiers {
		/**
		 * A name ending in Alt may hold the same request as the plain name, as F903 and F903Alt
		 * both hold "22F903", so either name sends identical text.
		 */
		public static final String dtcoRequestF902Alt = "22F902";
		public static final String dtcoRequestF903 = "22F903";
		public static final String dtcoRequestF903Alt = "22F903";
		public static final String dtcoRequestF906 = "22F906";
		public static final String dtcoRequestF912Alt = "22F912";
		/** Sent by VdoCounter after the F906 confirmation; the chain reads its reply in the F931 branch. */
		public static final String dtcoRequestF916 = "22F931";
		public static final String dtcoRequestF916Alt = "22F916";
		public static final String dtcoRequestF927 = "22F927";
		/** Sent by VdoCounter after F903; the chain reads its reply in the FD8D branch, nothing else asks for FD8D. */
		public static final String dtcoRequestF930Alt = "22FD8D";
		public static final String dtcoRequestF938 = "22F938";
		public static final String dtcoRequestFD01 = "22FD01";
		public static final String dtcoRequestFD48 = "22FD48";
		public static final String dtcoRequestFD49 = "22FD49";
		public static final String dtcoRequestFD4A = "22FD4A";
		public static final String dtcoRequestFD4B = "22FD4B";
		public static final String dtcoRequestFD4C = "22FD4C";
		public static final String dtcoRequestFD8E = "22FD8E";
		public static final String dtcoRequestFD8F = "22FD8F";

		/**
		 * For the reply "62F90601", substring(2, 6) gives "F906"; that is how a reply is matched
		 * against one of these identifiers.
		 */
		public static final String dtcoResponseF003 = "F003";
		public static final String dtcoResponseF902Alt = "F902";
		public static final String dtcoResponseF903 = "F903";
		public static final String dtcoResponseF90B = "F90B";
		public static final String dtcoResponseF912Alt = "F912";
		public static final String dtcoResponseF916Alt = "F916";
		public static final String dtcoResponseF927 = "F927";
		public static final String dtcoResponseF931 = "F931";
		public static final String dtcoResponseF932 = "F932";
		public static final String dtcoResponseF938 = "F938";
		public static final String dtcoResponseF97E = "F97E";
		public static final String dtcoResponseFD01 = "FD01";
		public static final String dtcoResponseFD09 = "FD09";
		public static final String dtcoResponseFD48 = "FD48";
		public static final String dtcoResponseFD49 = "FD49";
		public static final String dtcoResponseFD4A = "FD4A";
		public static final String dtcoResponseFD4B = "FD4B";
		public static final String dtcoResponseFD4C = "FD4C";
		public static final String dtcoResponseFD8D = "FD8D";
		public static final String dtcoResponseFD8E = "FD8E";
		public static final String dtcoResponseFD8F = "FD8F";
		public static final String dtcoResponseFE70 = "FE70";

		/** Replies to 22F906, the card status that VdoCounter and Calendar_Main ask first: no driver card 00, card in 01. */
		public static final String dtcoWriteResponse0 = "62F90600";
		/**
		 * Each is a whole reply: "62", then F906, then the status byte.
		 */
		public static final String dtcoWriteResponse1 = "62F90601";
		/** Identifier looked for in the card reply of EndCountry_3_Dot_0; not known. */
		public static final String getIccid = "";

		public static final String protocolVersionTwoTwo = "2.2";

		/**
		 * The EjectCard tests store slot 1's card number under dtcoDriverCardNumberKey to make a
		 * driver card known to the 3.0 screens.
		 */
		public static final String dtcoDriverNameKey = "dtco driver name";
		public static final String dtcoDriverCardNumberKey = "dtco driver card number";
		public static final String dtcoCoDriverNameKey = "dtco co driver name";
		public static final String dtcoCoDriverCardNumberKey = "dtco co driver card number";
		public static final String fuelConsumptionLastKey = "fuel consumption last";
		public static final String odometerLastKey = "odometer last";
	}

	/**
	 * Concatenated in order, the routine parts give "3101F000". The region fields below are
	 * mutable statics shared across screens.
	 */
	public static class HexCodes {
		/** Manual entry routine: "31" + "01" + "F000". */
		public static final String hexThirtyOne = "31";
		public static final String hexOne = "01";
		public static final String hexF000 = "F000";

		/** Packet type of a raw DTCO reply. */
		public static final int regionLevel = 0;
		/**
		 * These are false and 0 until assigned, and any screen that reads them before a setter
		 * runs sees those defaults.
		 */
		public static boolean regionEnabled;
		public static int regionStatus;
		public static int regionCount;

		/** String preferences: code and hex value of the selected region. */
		public static final String regionKey = "region";
		public static final String regionHexKey = "region hex";
		/** Int preference read for the status of gap records; GapFillRemoteControl writes it. */
		public static final String restStatusKey = SettingKeys.gapFillRemoteControlKey;
	}
}
