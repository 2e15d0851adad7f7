/*
 * Shows an about screen with DTCO and SmartLink details, first from stored preferences and static
 * fields, then refreshed live from the device. onCreate wires the views, decides whether the HMI
 * row is visible from the stored DTCO version, and calls loadSettings. loadSettings fills the
 * views and, when a decrypted address and pin exist and the DTCO is marked connected, binds
 * SmartLinkService. Once bound, a session is opened and a first request sent; onPacket then walks
 * requestState through a chain in which each response updates one view and sends the next request.
 * saveSettings copies view texts into the static fields on back press, and onStop or
 * onDisconnected unbind the service.
 */
package de.solraria.settings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;

import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.CodeUtils;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as its own SessionListener, so every packet and error of the session opened in
 * onServiceConnected arrives in onPacket and onError on this instance.
 */
public class ApplicationSettings extends Activity implements OnClickListener, SessionListener {
  /**
   * Static fields outlive the activity: saveSettings writes them and loadSettings reads them back
   * into the views, before live preference values overwrite most of them.
   */
  public static String savedDtcoValue1;
  public static String savedDtcoValue2;
  public static String savedDtcoValue3;
  public static String savedSmartLinkValue1;
  public static String savedSmartLinkValue2;
  public static String savedSmartLinkValue3;
  public static String savedSmartLinkValue4;
  public static String savedSmartLinkValue5;
  public static String initialDtcoValue3;
  public static String savedHmiStatus = "";
  public static String appVersionName = "";

  private boolean editing;
  private TextView dtcoValue1;
  private TextView dtcoValue2;
  private TextView dtcoValue3;
  private TextView smartLinkValue1;
  private TextView smartLinkValue2;
  private TextView smartLinkValue3;
  private TextView smartLinkValue4;
  private TextView smartLinkValue5;
  private TextView dtcoHeading;
  private TextView hmiStatusValue;
  private TextView hmiStatusLabel;
  private TextView appVersionText;
  private TextView connectedDetailText;
  private Button backButton;
  private String dtcoVersion;
  private String dtcoMajorVersion;
  private String dtcoMinorVersion;
  /**
   * Step of the onPacket request chain; loadSettings resets it to 0 before the first response
   * arrives, and a value of 1 ends the chain.
   */
  private int requestState;
  private SharedPreferences preferences;
  private ImageView smartLinkStatusImage;
  /**
   * Last packet as hex, with its first ten and last two hex digits removed in onPacket.
   */
  private String responseHex;
  /**
   * Read from preferences in onCreate before loadSettings, which binds the service only when it is
   * true.
   */
  private boolean dtcoConnected;
  private DeviceSession session;
  private SmartLinkService service;
  /**
   * Decrypted in loadSettings and passed to openSession; they stay empty strings if decryption
   * fails, which blocks binding.
   */
  private String deviceAddress = "";
  private String pin = "";

  private ServiceConnection serviceConnection;

  public ApplicationSettings() {
    editing = false;
    requestState = 0;
    responseHex = "";
    session = null;
    service = null;
    deviceAddress = "";
    pin = "";

    // Connecting opens the session that drives onPacket; disconnecting clears the references so
    // that onPacket ignores further packets.
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {

        BtUtils.writeLog("SERVICE BINDING - ApplicationSettings " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
        service = ((SmartLinkService.LocalBinder) binder).getService();
        if (service != null) {
          try {
            // Address and pin come from loadSettings, which binds only when both are non-empty.
            session = service.openSession(deviceAddress, pin, true);
            session.addListener(ApplicationSettings.this);
            session.setNotifying(true);
            // The response to this first request is handled by case 0 of onPacket, since
            // loadSettings set requestState to 0.
            session.sendTagged(session.request(1), 2);
          } catch (IOException ioError) {
            // An IOException is logged to a file and skips the remaining steps of this block;
            // nothing is retried.
            BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
            Log.getStackTraceString(ioError);
          }
        }

      }

      @Override
      public void onServiceDisconnected(ComponentName componentname) {
        session = null;
        service = null;
      }
    };

  }

  /**
   * Skips the first two hex digits, then turns each following pair into one character; for example
   * 004142 gives AB. A pair that fails to parse, or a lone last digit, ends decoding through the
   * caught exception, and the characters built so far are returned.
   */
  private String hexToString(String hex) {
    String response = "";
    try {
      for (int i = 2; i < hex.length(); i += 2) {
        if (i + 2 == hex.length()) {
          response += (char) Integer.parseInt(hex.substring(i), 16);
        } else {
          response += (char) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
      }
    } catch (Exception e) {
    }
    return response;
  }

  /**
   * Posts the icon change with runOnUiThread, so it can be called from the session callbacks as
   * well as from onCreate; true shows the online icon.
   */
  private void setSmartLinkIcon(boolean flag) {
    final boolean flag1 = flag;
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (true == flag1) {
          smartLinkStatusImage.setImageResource(R.drawable.smartlink_online_small);
        } else {
          smartLinkStatusImage.setImageResource(R.drawable.smartlink_offline_small);
        }
      }
    });
  }

  /**
   * Treats i as seconds since 1 January 1970 UTC and scales it to milliseconds with a long
   * multiply, so large values do not overflow int. Only the date part is formatted, because the
   * pattern cut to its first ten characters is dd/MM/yyyy; for example 86400 shows as 02/01/1970
   * in a UTC time zone.
   */
  private CharSequence formatDate(int i) {
    Date d = null;
    d = new Date(1000L * i);
    SimpleDateFormat datetimeFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm".substring(0, 10), DtcoUtils.getLocale(this));
    CharSequence s = datetimeFormat.format(d).toString();
    return s;
  }

  // Every four hex digits hold two ASCII digits that form one number of the dotted result
  private String hexToDottedDecimal(String hex) {
    // Two leading hex digits are skipped; for example 0030313032 gives the digits 01 and 02, so
    // 1.2. The loop stops only when j lands exactly on the length, so a length of 2 plus a
    // multiple of 4 is expected. Otherwise the caught exception returns the text built so far,
    // trailing dot included, and an input of just two digits returns an empty string.
    String response = "";
    int j = 2;
    try {
      while (j != hex.length()) {
        String digits = "" + (char) Integer.parseInt(hex.substring(j, j + 2), 16);
        digits = digits + (char) Integer.parseInt(hex.substring(j + 2, j + 4), 16);
        response = response + String.valueOf(Integer.parseInt(digits)) + ".";
        j += 4;
      }
      // Drops the dot appended after the last number.
      response = response.substring(0, response.length() - 1);

    } catch (Exception e) {
    }
    return response;
  }

  /**
   * Fills the views in two passes: first from the static fields, then over most of them with
   * stored preferences. Only smartLinkValue1 and the HMI status keep their values from the
   * statics. The method ends by binding the service when the connection details allow it.
   */
  private void loadSettings() {
    try {
      dtcoValue1.setText(savedDtcoValue1);
      dtcoValue2.setText(savedDtcoValue2);
      dtcoValue3.setText(initialDtcoValue3);
      // smartlink settings
      smartLinkValue1.setText(savedSmartLinkValue1);
      smartLinkValue4.setText(savedSmartLinkValue4);
      smartLinkValue5.setText(savedSmartLinkValue5);
      hmiStatusValue.setText(savedHmiStatus);
    } catch (Exception error) {
      Log.getStackTraceString(error);
    }
    dtcoHeading.setText(getString(R.string.dtco) + MessagingConstants.separator + getString(R.string.infotext_version));
    // Builds the version from the two stored parts; for example 3 and 0 give 3.0.
    String versionText = dtcoMajorVersion + "." + dtcoMinorVersion;
    dtcoValue1.setText(versionText);
    boolean status = Preferences.getBoolean2(ApplicationSettings.this,
        "is remote control enabled");
    String disabled = getResources().getString(R.string.no);
    String enabled = getResources().getString(R.string.yes);
    if (status)
      dtcoValue2.setText(enabled);
    else
      dtcoValue2.setText(disabled);
    // The VRN from preferences replaces the initialDtcoValue3 text set above.
    dtcoValue3.setText(Preferences.getString2(ApplicationSettings.this, MessagingConstants.vrnKey).trim());

    smartLinkValue5.setText(Preferences.getString2(ApplicationSettings.this, MessagingConstants.smartlinkSerialNoKey));
    smartLinkValue4.setText(Preferences.getString2(ApplicationSettings.this, MessagingConstants.smartlinkPinKey));
    try {
      // Both values are stored encrypted and decrypted with the device id passed to
      // AesCipher.decrypt; if either call throws, the fields keep their previous values.
      deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "device address"));
      pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
    } catch (Exception e) {
      Log.getStackTraceString(e);
    }
    // Binds only when both details are present and the DTCO is marked connected;
    // onServiceConnected then opens the session.
    if ((!deviceAddress.equals("") && !pin.equals("")) && dtcoConnected) {
      Intent intent1 = new Intent(ApplicationSettings.this, SmartLinkService.class);
      bindService(intent1, serviceConnection, BIND_AUTO_CREATE);
    }
    // Resets the chain so that the first response after binding is handled by case 0 of onPacket.
    requestState = 0;

  }



  /**
   * Copies the view texts into the static fields so that a later instance shows them in
   * loadSettings. Each group is copied only when all its views return non-null text. The HMI
   * status is copied only while it is visible, so a hidden row keeps the older saved value.
   */
  protected void saveSettings() {
    // dtco settings
    if ((dtcoValue1.getText() != null) && (dtcoValue2.getText() != null) && (dtcoValue3.getText() != null)) {
      savedDtcoValue1 = dtcoValue1.getText().toString();
      savedDtcoValue2 = dtcoValue2.getText().toString();
      savedDtcoValue3 = dtcoValue3.getText().toString();
    }
    // smartlink settings
    if ((smartLinkValue1.getText() != null) && (smartLinkValue2.getText() != null) && (smartLinkValue3.getText() != null) && (smartLinkValue4.getText() != null)
        && (smartLinkValue5.getText() != null)) {
      savedSmartLinkValue1 = smartLinkValue1.getText().toString();
      savedSmartLinkValue2 = smartLinkValue2.getText().toString();
      savedSmartLinkValue3 = smartLinkValue3.getText().toString();
      savedSmartLinkValue4 = smartLinkValue4.getText().toString();
      savedSmartLinkValue5 = smartLinkValue5.getText().toString();

    }
    if(hmiStatusValue.getVisibility() == View.VISIBLE){
      savedHmiStatus = hmiStatusValue.getText().toString();
    }
  }

  // Shows or hides the settings content
  public void setContentVisibility(int visibility) {
    View view = findViewById(R.id.view);
    if (view != null) {
      view.setVisibility(visibility);
    }
    findViewById(R.id.topbar_settings).setVisibility(visibility);
  }

  @Override
  public void onConnectionLost(DeviceSession devicesession) {

  }

  @Override
  public void onStatus(DeviceSession devicesession, int i) {

  }

  /**
   * Only error codes -1 and -2 lead to a resend, chosen by the shared read counter: 0 rewrites the
   * shared buffer, 2 requests again with the shared error count, and 1 or a null session sends
   * nothing.
   */
  @Override
  public void onError(DeviceSession devicesession, SmartLinkError smartlinkerror) {

    if (smartlinkerror.getErrorCode() == -1 || smartlinkerror.getErrorCode() == -2) {
      Packet readpacket = null;
      if (evnoria.state.SharedState.readCount != 1 && session != null) {
        if (evnoria.state.SharedState.readCount == 0) {
          readpacket = session.write(evnoria.state.SharedState.buffer);
          session.sendTagged(readpacket, 2);
        } else if (evnoria.state.SharedState.readCount == 2) {
          readpacket = session.request(evnoria.state.SharedState.errorCount);
          session.sendTagged(readpacket, 2);
        }
      }

    }

  }

  @Override
  public void onPacket(DeviceSession devicesession, Packet packet) {
    responseHex = packet.toHexString();
    // Drops the first ten and last two hex digits; for example a 16-digit packet keeps its middle
    // four digits.
    responseHex = responseHex.substring(10, responseHex.length() - 2);
    if (session != null) {
      // Copies the trimmed text for the posted runnables, because responseHex is overwritten by
      // the next packet.
      final String packetHex = responseHex;
      switch (requestState) {
        // Response to request 1: it is shown as a dotted number, then request 3 is sent and the
        // chain jumps to case 2.
        case 0:
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (!responseHex.equals("")) {
                try {
                  smartLinkValue1.setText(hexToDottedDecimal(packetHex));
                } catch (java.lang.NumberFormatException error) {
                  Log.getStackTraceString(error);
                } catch (Exception error) {
                  Log.getStackTraceString(error);
                }
              }
            }

          });

          session.sendTagged(session.request(3), 2);
          requestState = 2;
          break;
        // Reached after case 7 for a DTCO below 3.0; no request is sent, so the chain stops here.
        case 1:

          break;
        // Response to request 3. The decoded text is itself a hex count of seconds; for example
        // 00015180 is 86400 and shows as 02/01/1970 at UTC. The text FFFFFFFF is skipped, since it
        // would also exceed int range in Integer.parseInt. Request 2 is sent either way.
        case 2:
          requestState = 3;
          if(!(hexToString(packetHex).equals("FFFFFFFF"))) {

            final String hexValue = responseHex;
            runOnUiThread(new Runnable() {

              @Override
              public void run() {
                try {
                  smartLinkValue2.setText(formatDate(Integer.parseInt(hexToString(hexValue),
                      16)).toString());
                } catch (java.lang.NumberFormatException error) {
                  Log.getStackTraceString(error);
                } catch (Exception error) {
                  Log.getStackTraceString(error);
                }

              }
            });

          }

          session.sendTagged(session.request(2), 2);
          break;
        // Response to request 2, decoded to a date the same way as in case 2 but without the
        // FFFFFFFF check; a parse failure leaves the view unchanged.
        case 3:
          runOnUiThread(new Runnable() {

            @Override
            public void run() {
              try {
                smartLinkValue3.setText(formatDate(Integer.parseInt(hexToString(packetHex),
                    16)).toString());
              } catch (java.lang.NumberFormatException error) {
                Log.getStackTraceString(error);
              } catch (Exception error) {
                Log.getStackTraceString(error);
              }

            }
          });

          requestState = 4;
          session.sendTagged(session.request(7), 2);
          break;

        // Response to request 7: it is shown only when no pin is stored, so a stored pin shown by
        // loadSettings wins.
        case 4:
          runOnUiThread(new Runnable() {

            @Override
            public void run() {
              if ((Preferences.getString2(ApplicationSettings.this, MessagingConstants.smartlinkPinKey) == null)
                  || (Preferences.getString2(ApplicationSettings.this, MessagingConstants.smartlinkPinKey).length() == 0)) {
                smartLinkValue4.setText(hexToString(packetHex));
              }
            }
          });

          requestState = 5;
          session.sendTagged(session.request(0), 2);
          break;

        // Response to request 0: the decoded text is parsed as a decimal number, so 0123 shows as
        // 123, and it is shown only when no serial number is stored. On a parse failure the view
        // is left as it is, but the chain still continues.
        case 5:
          requestState = 6;

          try {
            int k = Integer.parseInt(hexToString(packetHex).trim());
            if ((Preferences.getString2(this, MessagingConstants.smartlinkSerialNoKey) == null)
                || (Preferences.getString2(this, MessagingConstants.smartlinkSerialNoKey).length() == 0)) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  smartLinkValue5.setText("" + k);
                }
              });
            }
          } catch (Exception error) {
            Log.getStackTraceString(error);
          }

          // This step sends a write tagged 1 instead of a numbered request; its response is read
          // by case 6.
          session.sendTagged(session.write(new byte[] { (byte) 0x22, (byte) 0xF9, (byte) 0x7E }), 1);
          break;

        case 6:
          // VRN
          runOnUiThread(new Runnable() {

            @Override
            public void run() {
              // The decoded VRN replaces the view when the response contains the dtcoResponseF97E
              // marker or when no VRN is stored.
              if ((((responseHex.contains(MessagingConstants.DtcoIdentifiers.dtcoResponseF97E))) 
                  || (Preferences.getString2(ApplicationSettings.this, MessagingConstants.vrnKey).trim() == null) 
                  || (Preferences.getString2(ApplicationSettings.this, MessagingConstants.vrnKey).trim().length() == 0))) {
                dtcoValue3.setText(CodeUtils.decodeFromOffset8(packetHex).trim());
              }

            }
          });

          requestState = 7;
          // The response to this write is read by case 7.
          session.sendTagged(session.write(new byte[] { (byte) 0x22, (byte) 0xF1, (byte) 0x95 }), 1);
          break;
        // Reads the version parts from fixed positions of the response, but whether to ask for the
        // HMI status depends on dtcoVersion, which onCreate built from preferences. At 3.0 or
        // above the chain goes to case 8, below it to case 1. If dtcoVersion is empty or any parse
        // throws, requestState stays 7 and nothing more is sent.
        case 7:
          try {

            dtcoMajorVersion = String.format("version is %02d", Integer.parseInt(packetHex.substring(9, 10)));
            dtcoMinorVersion = String.format("version is %02d", Integer.parseInt(packetHex.substring(11)));
            if (!(dtcoVersion.isEmpty())) {
              double version = Double.parseDouble(dtcoVersion);

                if (version >= 3.0) {
                  requestState = 8;
                  session.sendTagged(session.write(BtUtils.hexToBytes("3103F011")), 2);
                }else{
                  requestState = 1;
                }

            }
          } catch (Exception error) {
            // an unreadable version response is ignored
          }
          break;
        // Reads the byte at hex digits 8 and 9; only 10 shows yes, while 00, 01, 2F, 22 and every
        // other value show no. requestState stays 8 and no further request is sent.
        case 8:
        final String sub= packetHex.substring(8, 10);
          if (sub.equals("00")) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                hmiStatusValue.setText(ApplicationSettings.this.getResources().getString(R.string.no));
              }
            });
          }else if (sub.equals("10")) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                hmiStatusValue.setText(ApplicationSettings.this.getResources().getString(R.string.yes));
              }
            });
          }else if(sub.equals("01") || sub.equals("2F")) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                hmiStatusValue.setText(ApplicationSettings.this.getResources().getString(R.string.no));
              }
            });

          }else if(sub.equals("22")){
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                hmiStatusValue.setText(ApplicationSettings.this.getResources().getString(R.string.no));
              }
            });
          }else{

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                hmiStatusValue.setText(ApplicationSettings.this.getResources().getString(R.string.no));
              }
            });
          }
          break;
      }
    }

  }

  @Override
  public void onConnected(DeviceSession devicesession) {

  }

  @Override
  public void onDisconnected(DeviceSession devicesession) {
    // Marks the DTCO as disconnected both in Home and in preferences, so a later onCreate will not
    // bind the service; it unbinds only if a session exists.
    Home.connectionState = BluetoothAdapter.STATE_DISCONNECTED;
    Preferences.putBoolean(ApplicationSettings.this, "is dtco connected", false);
    setSmartLinkIcon(false);
    if (session != null) {
     unbindService(serviceConnection);
      session = null;
      service = null;
    }
  }

  @Override
  public void onClosed(DeviceSession devicesession) {

  }

  /**
   * Saves the view texts to the static fields only when leaving by the system back key; the
   * on-screen back buttons call finish without saving.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    saveSettings();
  }

  @Override
  public void onClick(View view) {
    if (view.equals(backButton)) {
      finish();
    }
  }


  /**
   * Requests the custom title before setContentView, as the platform requires, and applies its
   * layout later only if the request was granted.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      boolean windowPresent = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
      DtcoUtils.applySystemLanguage(this);
      setContentView(R.layout.settings_layout);
      preferences = PreferenceManager.getDefaultSharedPreferences(this);
      dtcoValue1 = ((TextView) (findViewById(R.id.dtcovalue1)));
      dtcoValue2 = ((TextView) (findViewById(R.id.dtcovalue2)));
      dtcoValue3 = ((TextView) (findViewById(R.id.dtcovalue3)));
      smartLinkValue1 = ((TextView) (findViewById(R.id.smartlinkvalue1)));
      smartLinkValue2 = ((TextView) (findViewById(R.id.smartlinkvalue2)));
      smartLinkValue3 = ((TextView) (findViewById(R.id.smartlinkvalue3)));
      smartLinkValue4 = ((TextView) (findViewById(R.id.smartlinkvalue4)));
      smartLinkValue5 = ((TextView) (findViewById(R.id.smartlinkvalue5)));
      dtcoHeading = ((TextView) (findViewById(R.id.dtcoheading1)));
      backButton = ((Button) (findViewById(R.id.back_Button_settings)));
      backButton.setOnClickListener(this);
      connectedDetailText = ((TextView) (findViewById(R.id.status_connected_detail_value)));
      // Shows the stored text of the last established connection; the status icon's toast repeats
      // it.
      connectedDetailText.setText(preferences.getString("connectionestablished", ""));
      hmiStatusLabel = (TextView) findViewById(R.id.hmi_status);
      hmiStatusValue = (TextView) findViewById(R.id.hmi_status_value);

      try {
        appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
      }

      appVersionText = ((TextView) (findViewById(R.id.app_version_value))) ;
      appVersionText.setText(appVersionName);
      dtcoMajorVersion = Preferences.getString2(ApplicationSettings.this,"DTCOVersion1");
      dtcoMinorVersion = Preferences.getString2(ApplicationSettings.this,"DTCOVersion2");
      // For example, stored parts 3 and 0 give 3.0, which shows the HMI row, while 2 and 1 give
      // 2.1, which hides it. With an empty major part, the layout's own visibility stands.
      dtcoVersion = dtcoMajorVersion + "." + dtcoMinorVersion;

      if (!(dtcoMajorVersion.isEmpty())) {
        double tmpDoubleValue = Double.parseDouble(dtcoVersion);

      if(tmpDoubleValue >=3.0) {
          hmiStatusLabel.setVisibility(View.VISIBLE);
          hmiStatusValue.setVisibility(View.VISIBLE);
      }else{
          hmiStatusLabel.setVisibility(View.GONE);
          hmiStatusValue.setVisibility(View.GONE);
      }
      }
      // Must be read before loadSettings, which uses it to decide whether to bind.
      dtcoConnected = Preferences.getBoolean2(ApplicationSettings.this,
          "is dtco connected");
      loadSettings();
      if (windowPresent) {
          getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                  R.layout.custom_top_bar);
      }
      
      smartLinkStatusImage = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
      setSmartLinkIcon(Preferences.getBoolean2(ApplicationSettings.this, "is dtco connected"));
      
      Button optionsButton = (Button) findViewById(R.id.edit_button_custom);
      optionsButton.setOnClickListener(new View.OnClickListener() {
    		

    		@Override
    		public void onClick(View v) {
    			ApplicationSettings.this.openOptionsMenu(); 
    			
    		}
    	});
      
      ((ImageView) findViewById(R.id.back_button_custom)).setOnClickListener(new OnClickListener() {

		@Override
		
		public void onClick(View v) {
			 ApplicationSettings.this.finish();
			
		}
	});
      TextView headText = ((TextView) findViewById(R.id.head_custom));
      headText.setSelected(true);
      headText.setText(getResources().getString(R.string.about));
      smartLinkStatusImage.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {

          Toast.makeText(ApplicationSettings.this, (CharSequence) (getResources().getString(R.string.lastupdatedon) + "  " + preferences.getString("connectionestablished", "")), Toast.LENGTH_LONG).show();
        }
      });
      // Hides the content view and the settings top bar once setup is done.
      setContentVisibility(View.GONE);
  }

  /**
   * Unbinds and clears the references when a session exists, so packets arriving afterwards are
   * ignored by onPacket.
   */
  @Override
  protected void onStop() {

    super.onStop();
    BtUtils.writeLog("UNBINDING SERVICE - ApplicationSettings ","binder.txt");
    if (session != null) {
        unbindService(serviceConnection);
      session = null;
      service = null;
    }
  }
}
