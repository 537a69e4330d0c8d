/*
 * Downloads one URL to a file on a background thread, copying it in 4096-byte chunks and
 * publishing percent progress, then reports the outcome to a DownloadTaskActions delegate on the
 * UI thread. doInBackground records any failure in the exception field, and onPostExecute reads
 * that field, not the returned string, to choose between onSuccess and onError.
 */
package com.dratania.data;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private String outputFile;
    private DownloadTaskActions delegate;
    /**
     * Set by doInBackground on a non-200 status or on any thrown exception; it stays null only
     * when the copy loop ran to the end.
     */
    private Exception exception;

    public DownloadTask(Context context, String outputFile, DownloadTaskActions delegate) {
        this.context = context;
        this.outputFile = outputFile;
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Only the first argument is used; with no arguments this index throws, the catch
            // below records it, and the delegate gets onError.
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String message = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                exception = new Exception(message);
                return message;
            }

            // The server may send no length, and the value is then -1; the guard below skips
            // progress in that case so it never divides by zero.
            int fileLength = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream(outputFile);
            byte data[] = new byte[4096];
            long total = 0; int count;
            while((count=input.read(data)) != -1) {
                // Checked once per chunk, so a cancel takes effect after the current read returns.
                if(isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // Percent of bytes read so far, for example 2048 of 8192 gives 204800 / 8192 = 25;
                // total is a long, so the multiply by 100 stays in range for large files.
                if(fileLength > 0) publishProgress((int)(total*100/fileLength));
                output.write(data, 0, count);
            }
        } catch(Exception e) {
            exception = e;
            return e.toString();
        } finally {
            try {
                if(output!=null) output.close();
                if(input!=null) input.close();
            } catch(IOException ignored) {}
            if(connection!=null) connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if(delegate!=null) {
            // Success needs both no recorded exception and no cancellation.
            if(exception==null && !isCancelled()) delegate.onSuccess();
            else delegate.onError();
        }
    }

}
