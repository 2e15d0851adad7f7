/*
 * Downloads the firmware file at DtcoUtils.versionInfo.Path plus firmwareFileName on a loader
 * background thread, saves it as firmware.bin in the app's files directory and sets
 * DtcoUtils.firmwareDownloaded. The first attempt uses openQuoConnection. Any exception, including
 * the one from a null connection, repeats the download through openDigiConnection. The loader's
 * result is always null, so success is carried only by the static flag and the file, which
 * prepareFirmwareData reads afterwards.
 */
package de.solraria.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import evnoria.continental.dtco.bt.activities.BtUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Raw AsyncTaskLoader, so the load result is typed as Object.
 */
class FirmwareLoader extends AsyncTaskLoader {

    /**
     * Context used for the trust-store resources and the files directory, kept apart from the
     * loader's own context.
     */
    final Context appContext;

    public FirmwareLoader(Context context,Context appcontext) {
        super(context);
        appContext = appcontext;

    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Reloads on start only when content changed; startFirmwareLoader calls forceLoad itself
        // for the first run.
        if (takeContentChanged())
            forceLoad();
    }

    @Override
    public Object loadInBackground() {
        // Runs on a background thread; the value returned is always null.
        return downloadFirmware();
    }

    public String downloadFirmware() {
        try {
            String u = DtcoUtils.versionInfo.Path.toString();
            HttpsURLConnection connection = DtcoUtils.openQuoConnection(u + DtcoUtils.firmwareFileName, appContext);
            connection.setDoOutput(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36 Firefox/25.0");

            int responseCode = connection.getResponseCode();
            System.out.println("\nSending 'GET' request to URL : " + u);
            System.out.println("Response Code : " + responseCode);

            // Any other status code skips the write and does not try the fallback, leaving
            // firmwareDownloaded unchanged.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                CRC32 crc32 = new CRC32();
                InputStream download_input = connection.getInputStream();
                CheckedInputStream input = new CheckedInputStream(download_input, crc32);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[100];

                int bytesRead = 0;

                // Reads in 100-byte chunks into memory, then writes the whole file at once,
                // replacing any earlier firmware.bin.
                while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                out.flush();
                byte[] firmwareStream = out.toByteArray();

                String firmwarePath = appContext.getFilesDir().getAbsolutePath();
                File firmwareFile = new File(firmwarePath, "firmware.bin");
                FileOutputStream fos = new FileOutputStream(firmwareFile);
                fos.write(firmwareStream);
                fos.close();

                BtUtils.writeLog("File downloaded ..." + firmwareFile.getAbsolutePath(), "upgrade_script.txt");
                // Set only after the file is closed, so a true flag always means the complete file
                // is on disk.
                DtcoUtils.firmwareDownloaded = true;
            }
        } catch (Exception e) {
            // fall back to the second trust store
            downloadFirmwareDigi();
        }
        return null;
    }

    /**
     * Same download through the second trust store. Failures here are printed and leave the flag
     * as it was.
     */
    private String downloadFirmwareDigi() {
        try {
            String u = DtcoUtils.versionInfo.Path.toString();
            HttpsURLConnection connection = DtcoUtils.openDigiConnection(u + DtcoUtils.firmwareFileName, appContext);
            connection.setDoOutput(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36 Firefox/25.0");

            int responseCode = connection.getResponseCode();
            System.out.println("\nSending 'GET' request to URL : " + u);
            System.out.println("Response Code : " + responseCode);

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                CRC32 crc32 = new CRC32();
                InputStream download_input = connection.getInputStream();
                CheckedInputStream input = new CheckedInputStream(download_input, crc32);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[100];

                int bytesRead = 0;

                while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                out.flush();
                byte[] firmwareStream = out.toByteArray();

                String firmwarePath = appContext.getFilesDir().getAbsolutePath();
                File firmwareFile = new File(firmwarePath, "firmware.bin");
                FileOutputStream fos = new FileOutputStream(firmwareFile);
                fos.write(firmwareStream);
                fos.close();

                BtUtils.writeLog("File downloaded ..." + firmwareFile.getAbsolutePath(), "upgrade_script.txt");
                DtcoUtils.firmwareDownloaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  null;
    }
}
