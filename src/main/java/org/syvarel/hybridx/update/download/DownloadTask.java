/*
 * Downloads one package in the background, verifies it and saves it to disk, reporting progress
 * and the outcome to a DownloadListener. doInBackground reads the whole body into memory while
 * feeding an MD5 digest and publishing percentages. It checks the hex digest against the
 * response's Signature header using the app secret, and only then writes the file. The file name
 * comes from Content-Disposition when present and otherwise from the type. onProgressUpdate and
 * onPostExecute run on the main thread and forward to the listener; a result of 1 means success
 * and null means failure.
 */
package org.syvarel.hybridx.update.download;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.syvarel.hybridx.utils.SignatureVerifier;
import org.syvarel.hybridx.utils.StringUtils;

public class DownloadTask extends AsyncTask<String, Integer, Integer> {

    private static final String TAG = "DownloadTask";

    private final String appSecret;
    private       int    type;
    /**
     * Set during doInBackground and read later in onPostExecute, so the listener receives the name
     * that was actually written.
     */
    private       String fileName;

    private final DownloadListener listener;

    private final String   savePath;


    public DownloadTask(String appSecret,int type, String savePath,DownloadListener listener) {
        this.appSecret = appSecret;
        this.type     = type;
        this.savePath = savePath;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // result stays null on every failure path, including the early returns, exceptions and a
        // failed signature check.
        Integer           result           = null;
        String            urlString        = params[0];
        if(TextUtils.isEmpty(urlString) || TextUtils.isEmpty(savePath)){
            return result;
        }


        InputStream       is               = null;
        FileOutputStream  fos              = null;
        HttpURLConnection connection      = null;
        try {
            URL               url         = new URL(urlString);
            connection =  (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3 * 1000);
            connection.setRequestProperty("Connection", "Keep-Alive");
            // getContentLength triggers the request, and the headers read afterwards come from
            // that same response.
            long total = connection.getContentLength();
            // 获取响应头的签名
            String signature = connection.getHeaderField("Signature");
            //从响应头获取文件名
            String contentDisposition = connection.getHeaderField("Content-Disposition");
            if(!TextUtils.isEmpty(contentDisposition )) {
                // The header is turned back into its raw bytes and decoded as GBK, so a name sent
                // as GBK bytes comes out as readable text.
                String disposition = new String(contentDisposition.getBytes(StandardCharsets.ISO_8859_1), "GBK");
                int quote = disposition.indexOf('"');
                int lastQuote = disposition.lastIndexOf('"');
                int nameIndex = disposition.indexOf("filename=");
                // Quoted form: the name lies between the first and last quote, so attachment;
                // filename="pkg/app.zip" gives "app.zip" after baseName. Unquoted form:
                // attachment; filename=h5.zip; size=3 gives "h5.zip".
                if (lastQuote > quote) {
                    fileName = baseName(disposition.substring(quote + 1, lastQuote));
                } else if (nameIndex >= 0) {
                    // an unquoted name runs to the next ';' or the end
                    fileName = baseName(disposition.substring(nameIndex + 9).split(";")[0].trim());
                }
            }
            // The defaults apply when no header name was found or when baseName rejected it.
            if(TextUtils.isEmpty(fileName)){
                fileName = (type == DownloadService.DOWN_TYPE_APK? "hybridx.apk" :  "h5.zip" );
            }

            Log.i(TAG, "total  = " + total + "，fileName=" + fileName);
            is = connection.getInputStream();
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            // The digest is updated with exactly the bytes that are buffered, so the hash matches
            // what is later written.
            MessageDigest  digest = MessageDigest.getInstance("MD5");
            long current = 0;
            BufferedInputStream bis = new BufferedInputStream(is);
            while ((len = bis.read(buffer)) != -1) {
                // Returning null on cancel stops the read; AsyncTask then calls onCancelled
                // instead of onPostExecute.
                if (isCancelled()) {
                    return null;
                }
                digest.update(buffer,0,len);
                baos.write(buffer, 0, len);
                current += len;
                // without a Content-Length (total -1) the percentage stays 0
                int    progress  = total > 0 ? (int) (((float) current / total) * 100) : 0;
                publishProgress(progress);
            }
            baos.close();
            // SignatureVerifier compares this hex form of the MD5 with the header value.
            String md5sig = StringUtils.toHex(digest.digest());

            Log.i(TAG, "\nmd5sig  = " + md5sig + ",\nsignature  = " + signature);
            //验证数字签名
            if (SignatureVerifier.verify(md5sig, signature, appSecret)) {
                Log.d(TAG,"digest verify success ");

            }else{
                Log.d(TAG,"digest verify failure ");
                // On a failed check nothing is written to disk.
                return null;
            }

            File dir = new File(savePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // An existing file with the same name is removed and replaced in full.
            File desFile = new File(savePath + File.separator + fileName);
            if (desFile.exists()) {
                desFile.delete();
            }
            fos = new FileOutputStream(desFile);
            fos.write(baos.toByteArray());
            Log.w(TAG,"downLoad success ");
            if (desFile.exists()) {
                // Success requires the file to exist after the write; any exception skips this
                // step and leaves result null.
                result = 1;
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            // The streams and connection are released on every path, including the early null
            // return on cancel.
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG,"",e);
                }
            }
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG,"",e);
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Keeps only the last path segment, so the name has no directory part; "." and ".." become
     * empty, which triggers the default name.
     */
    private static String baseName(String name) {
        String base = new File(name).getName();
        if (".".equals(base) || "..".equals(base)) {
            return "";
        }
        return base;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int progress = values[0];
        if(listener!=null) {
            listener.onProgress(progress);
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        super.onPostExecute(status);

        // Status 1 means the verified file was written, and null covers every failure.
        if(status!=null && status == 1){
            if(listener!=null){
                listener.onSuccess(type, savePath,fileName);

            }
        }else{
            if(listener!=null){
                listener.onFailed();
            }

        }
    }
}
