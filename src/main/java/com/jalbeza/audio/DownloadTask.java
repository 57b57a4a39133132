/*
 * Downloads one file from downloadUrl into filePath/fileName on a background thread. Bytes go
 * first into a ".tmp" file, and a later run resumes it with an HTTP Range request; the temp file
 * is renamed into place once every byte has arrived, and a zip can then be unpacked into the same
 * folder when needUnZip is set. Status reaches downloadListener as Object arrays through
 * publishProgress and onProgressUpdate, and onPostExecute adds a final DOWNLOAD_FINISH.
 * onPreExecute publishes the running task in static fields that onPostExecute and onCancelled
 * clear, and cancelTask uses them to stop it. Callers set downloadUrl, filePath, fileName and the
 * listener before execute; the String arguments are not read.
 */
package com.jalbeza.audio;

import android.os.AsyncTask;
import android.util.Log;

import com.jalbeza.util.Util;
import com.jalbeza.util.ZipUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadTask extends AsyncTask<String, Object, Void> {

    /**
     * The first element of every status array sent to the listener: DOWNLOAD_PROGRESS is followed
     * by a percent, DOWNLOAD_ERROR by the exception, and DOWNLOAD_FINISH by fileName.
     */
    public static final int DOWNLOAD_START = 1;
    public static final int DOWNLOAD_PROGRESS = 2;
    public static final int DOWNLOAD_ERROR = 3;
    public static final int DOWNLOAD_SUCCESS = 4;
    public static final int DOWNLOAD_FILE_EXIST = 5;
    public static final int DOWNLOAD_FINISH = 6;




    /**
     * One client is shared by all tasks, and each request is tagged "audio", so cancelTask can
     * cancel whatever call is in flight by that tag.
     */
    public static OkHttpClient httpClient = new OkHttpClient();

    /**
     * Holds the task from onPreExecute until onPostExecute or onCancelled, or null when none is
     * running.
     */
    public static DownloadTask theDownloadTask;

    /**
     * This class only ever resets it to 0: on each error, on cancel, and when the file already
     * exists.
     */
    public static int downloadIndex = 0;

    public static boolean isDownloading = false;
    /**
     * Becomes true only once the file is in place, and unzipped when that was asked; onPostExecute
     * sends DOWNLOAD_FINISH only then.
     */
    private boolean downloadSuccess;

    public static boolean isCancelling;

    public static final Map<String, Object> paramMap = new HashMap<>();

    /**
     * A one-shot flag, cleared as soon as an unzip is attempted, so a later zip is unpacked only
     * if it is set again.
     */
    public static boolean needUnZip = false;

    public String downloadUrl;
    public String filePath;
    public String fileName;

    public DownloadListener downloadListener;

    /**
     * Runs on the main thread with the exact values given to publishProgress.
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);

        if(this.downloadListener != null) {
            this.downloadListener.onDownloadStatus(values);
        }
    }

    /**
     * isCancelling stays true until onCancelled clears it; cancel(true) also makes isCancelled
     * true, which the copy loop checks after each chunk.
     */
    public static void cancelTask() {
        isCancelling = true;
        downloadIndex = 0;
        httpClient.cancel("audio");
        if (theDownloadTask != null) theDownloadTask.cancel(true);
    }

    /**
     * Not called for a cancelled task; onCancelled clears the same shared state instead.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        isDownloading = false;
        theDownloadTask = null;

        if (this.downloadListener != null && downloadSuccess) {
            this.downloadListener.onDownloadStatus(new Object[]{DOWNLOAD_FINISH, this.fileName});
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isDownloading = true;
        theDownloadTask = this;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        isCancelling = false;
        isDownloading = false;
        theDownloadTask = null;
    }

    @Override
    protected Void doInBackground(String... params) {

        downloadSuccess = false;
        FileOutputStream fos = null;
        Response response = null;
        try{
            File file = new File(filePath, fileName);
            // An existing file counts as done only if Util recognizes it as an MP3 or zip;
            // anything else is deleted and downloaded again.
            if(file.exists()){
                if(Util.isMp3File(filePath, fileName) || Util.isZipFile(filePath, fileName)){
                    downloadIndex = 0;

                    // An existing zip is unpacked without a new download when an unzip was asked
                    // for.
                    if(fileName.endsWith(".zip") && needUnZip){
                        needUnZip = false;
                        //解压zip
                        File destFile = new File(filePath);
                        List<File> unzipFiles = null;
                        try {
                            unzipFiles = ZipUtils.unzipFile(file, destFile);
                        } catch (IOException e) {
                            Log.e("jalbeza", "unzip error:" + fileName, e);
                        }

                        // unzipFiles stays null when unzipFile threw, and the zip is then deleted
                        // so the next attempt downloads it afresh.
                        if(unzipFiles == null){
                            file.delete();
                            publishProgress(DOWNLOAD_ERROR, new Exception("Unzip file error."));
                        }else{
                            //unzip success
                            publishProgress(DOWNLOAD_SUCCESS);
                            downloadSuccess = true;
                        }

                    }else{
                        // downloadSuccess stays false on this path, so no DOWNLOAD_FINISH follows.
                        publishProgress(DOWNLOAD_FILE_EXIST);
                    }
                    return null;
                }else{
                    file.delete();
                }
            }

            publishProgress(DOWNLOAD_START);

            boolean success = true;

            File fileDir = new File(filePath);
            if(!fileDir.exists()) fileDir.mkdirs();

            // Partial bytes survive between runs in this temp file, and its length is the offset
            // to resume from.
            File tempFile = new File(filePath, fileName + ".tmp");

            long start = 0;
            if(tempFile.exists()){
                start = tempFile.length();
            }else{
                tempFile.createNewFile();
            }

            // Append mode puts the new bytes after those already in the temp file.
            fos = new FileOutputStream(tempFile, true);

            if(downloadUrl == null) Log.e("jalbeza", downloadUrl);

            Request.Builder builder = new Request.Builder().url(this.downloadUrl).tag("audio");
            // With 1000 bytes already saved the header is "bytes=1000-", asking only for the rest.
            if(start > 0) {
                builder.addHeader("Range", "bytes=" + start + "-");
            }



            Request request = builder.build();
            response = httpClient.newCall(request).execute();

            int response_code = response.code();

            // The temp file is kept on a server error, so the next run resumes from it.
            if(response_code < 200 || response_code >= 300) {
                downloadIndex = 0;
                success = false;
                publishProgress(DOWNLOAD_ERROR, new Exception("audio server error:" + response_code));

            }else{
                if(start > 0 && response_code != 206){
                    // The server ignored the range and sends the whole file, so the partial
                    // bytes are dropped and the file is written from its start.
                    fos.getChannel().truncate(0);
                    start = 0;
                }
                // contentLength counts only this response's bytes, so the earlier offset is added
                // back. For example, start 1000 plus 3000 gives total 4000. A chunked response
                // has no length (-1): its total is known only once the body has been read whole.
                long length = response.body().contentLength();
                long total = length < 0 ? Long.MAX_VALUE : start + length;


                InputStream inputStream = response.body().byteStream();
                if(inputStream  != null){
                    byte[] buf = new byte[4096];
                    int byteRead = 0;
                    // read returns -1 at the end of the body, which ends the loop.
                    while ((byteRead = inputStream.read(buf)) > 0){

                        fos.write(buf, 0, byteRead);
                        start += byteRead;
                        // With start 2000 of total 4000 the percent is 50; with no known length
                        // total is Long.MAX_VALUE and the percent stays 0.
                        int newPercent = (int) (100 * start / total);
                        publishProgress(DOWNLOAD_PROGRESS, newPercent);

                        // A cancel leaves the bytes read so far in the temp file, and start stays
                        // below total, so the rename is skipped.
                        if(isCancelled()) {
                            break;
                        }
                    }

                    fos.flush();
                    fos.close();
                    inputStream.close();
                    // Only a body that ended on its own, not one cut off by a cancel, is taken as
                    // complete when it had no length.
                    if(length < 0 && !isCancelled()) total = start;
                }

                //下载完成
                if(start >= total){
                    //重命名文件
                    if(file.exists()){
                        // The old file is removed first so that renameTo has no existing target.
                        file.delete();
                    }
                    success = tempFile.renameTo(file);

                    // The unzip runs only after the rename has put the zip at its final name.
                    if(fileName.endsWith(".zip") && needUnZip && success){
                        needUnZip = false;
                        //解压zip
                        File destFile = new File(filePath);
                        List<File> unzipFiles = null;
                        try {
                            unzipFiles = ZipUtils.unzipFile(file, destFile);
                        } catch (IOException e) {
                            Log.e("jalbeza", "unzip error:" + fileName, e);
                        }

                        // An unzip failure goes through the same error branch as a failed rename.
                        if(unzipFiles == null){
                            success = false;
                        }else{
                            success = true;
                        }

                    }

                    //当前音频下载完成
                    if(success) {
                        publishProgress(DOWNLOAD_SUCCESS);
                        downloadSuccess = true;

                    }else{
                        downloadIndex = 0;
                        //重命名文件失败
                        publishProgress(DOWNLOAD_ERROR, new Exception("Rename file error."));
                    }

                }

            }


        }catch (Throwable e) {
            // Any failure, including one thrown by the HTTP call or file writes, is logged and
            // sent as DOWNLOAD_ERROR with the throwable itself.
            downloadIndex = 0;
            Log.e("jalbeza", filePath + "/" + fileName, e);
            publishProgress(DOWNLOAD_ERROR, e);
        }finally{
            // Closing again is harmless, so the file and the response are closed on every path.
            try{
                if(response != null) response.body().close();
                if(fos != null) fos.close();
            }catch (IOException ignored){
            }
        }

        return null;
    }
}
