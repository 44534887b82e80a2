/*
 * Streams a photo upload as a JSON request body and reports progress along the way. The
 * constructor serializes a PhotoRequestData whose image field holds a fixed marker. writeTo splits
 * the JSON at that marker and writes the first part. It then reads the image file, Base64-encodes
 * it behind a data URI prefix, writes it in 64 KB character chunks while posting throttled
 * PhotoUploadEvent progress, and writes the rest. On success the Photo is marked WAITING and
 * saved; on any exception a FAILED event is posted and the exception is rethrown.
 */
package com.app.fotogis.model.request;

import android.util.Base64;
import android.util.Log;

import com.app.fotogis.model.Photo;
import com.app.fotogis.modules.bus.events.PhotoUploadEvent;
import com.app.fotogis.modules.bus.events.PhotoUploadState;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.greenrobot.eventbus.EventBus;

/**
 * Custom upload runable, das es erlaubt für jeden upload progress zu erhalten.
 */
public class PhotoUploadWithProgressRequest extends RequestBody {

    private static final String LOG_TAG = "PhotoUploadWithProgressRequest";

    private String requestData;
    /**
     * writeTo uses only data[0] and data[1], so this marker must occur exactly once in the
     * serialized JSON.
     */
    private String imageBoundary = "-----Webkit-Image-Boundary-----";
    private Photo originalPhoto;
    /**
     * The number of Base64 characters written between progress checks.
     */
    private static final int UPLOAD_PROGRESS_BUFFER_SIZE = 64 * 1024; //64kB


    public PhotoUploadWithProgressRequest(Photo originalPhoto) {
        this.originalPhoto = originalPhoto;

        PhotoRequestData photoRequestData = new PhotoRequestData(originalPhoto, imageBoundary);
        // Serialized once here, so changes to the Photo after construction do not reach the text
        // part of the body.
        requestData = Rest.getGson().toJson(photoRequestData);
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/json");
    }

    /**
     * Custom writeTo() to make progress possible
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        String[] data = requestData.split(imageBoundary); //Array wo der Bild-String herausgeschnitten wurde
        long buffersize;
        long movedelta;
        try {

            // The progress total is the JSON length minus the marker, plus the encoded image
            // length. For example, 500 JSON characters with this 31-character marker and a
            // 10000-character image give 10469.
            buffersize = requestData.length() - imageBoundary.length();

            sink.writeString(data[0], StandardCharsets.UTF_8);
            int firstPartLenght = data[0].length();

            movedelta = 0l;

            File file = new File(originalPhoto.getImageFilePath());
            FileInputStream inputStream = new FileInputStream(file);
            final String base64Img;
            try {
                // The whole file is read into one array sized by its length, so the image must fit
                // in memory.
                byte[] imageArray = new byte[(int) file.length()];
                inputStream.read(imageArray);
                // NO_WRAP keeps line breaks out of the JSON string, and NO_PADDING drops the
                // trailing '=' characters.
                base64Img = "data:image/png;base64," + Base64.encodeToString(imageArray, Base64.NO_PADDING | Base64.NO_WRAP);
            } finally {
                inputStream.close();
            }
            // i is the start offset of the current chunk and y is the chunk size.
            long i, y = UPLOAD_PROGRESS_BUFFER_SIZE;
            long currentTime = -1;

            final char[] bufr = base64Img.toCharArray();
            buffersize += bufr.length;
            char[] smallerbuffer = new char[UPLOAD_PROGRESS_BUFFER_SIZE]; //64kB

            // For example, with 150000 characters, the chunks at offsets 0 and 65536 are written
            // in full, the loop stops at i=131072 because that is not below 84464, and the tail
            // writes the last 18928.
            for (i = 0; i < bufr.length - y; i += y) { //bufr.length - y, weil das hier nicht den gesamten buffer erfasst, der Rest wird unten gehandlet
                    for (int k = 0; k < smallerbuffer.length; k++) {
                        smallerbuffer[k] = bufr[(int) (k + i)];
                    }
                    sink.writeString(String.valueOf(smallerbuffer), StandardCharsets.UTF_8);

                    // Progress is reported as characters written so far, i + y, against the
                    // buffersize total.
                    if(Tools.hasTimePassed(currentTime, Cfg.Upload.NOTIFICATION_INTERVAL)) {
                        Log.i("Upload", "requestdata lenght " + buffersize + " progress: " + (i + y));
                        currentTime = System.currentTimeMillis();
                        EventBus.getDefault().post(new PhotoUploadEvent(originalPhoto, i + y, buffersize));
                    }
                }
                //nach der schleife ist i meist noch < bufr.length
                if (i < bufr.length) {
                    // The tail holds at most one chunk of characters.
                    char[] lastBuffer = new char[(int) (bufr.length - i)];
                    for (int k = 0; k < lastBuffer.length; k++) {
                        lastBuffer[k] = bufr[(int) (k + i)];
                    }
                    sink.writeString(String.valueOf(lastBuffer), StandardCharsets.UTF_8);
                    i += lastBuffer.length;

                    if(Tools.hasTimePassed(currentTime, Cfg.Upload.NOTIFICATION_INTERVAL)) {
                        Log.i("Upload", "requestdata lenght " + buffersize + " progress: " + i);
                        currentTime = System.currentTimeMillis();
                        EventBus.getDefault().post(new PhotoUploadEvent(originalPhoto, i, buffersize));
                    }
                }

            sink.writeString(data[1], StandardCharsets.UTF_8);
            // When the marker occurs once, this sum equals buffersize, so the last event reports
            // 100 percent.
            movedelta += firstPartLenght + bufr.length + data[1].length();

            EventBus.getDefault().post(new PhotoUploadEvent(originalPhoto, movedelta, buffersize));
        }catch (Exception e){
            EventBus.getDefault().post(new PhotoUploadEvent(originalPhoto, PhotoUploadState.FAILED));
            throw e;
        }
        // Marks the photo WAITING, saves it, and tells listeners with the final counts.
        originalPhoto.setUploadState(PhotoUploadState.WAITING);
        originalPhoto.update();
        EventBus.getDefault().post(new PhotoUploadEvent(originalPhoto, PhotoUploadState.WAITING, movedelta, buffersize));
    }
}
