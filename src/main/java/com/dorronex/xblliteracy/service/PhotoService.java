/*
 * Starts the photo activity with a type extra, and converts bitmaps to and from Base64 PNG text;
 * WeChatService decodes shared images with base64ToBitmap.
 */
package com.dorronex.xblliteracy.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.activity.PhotoViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PhotoService {
    public static void takePhoto(String type){
        Intent intent =new Intent(
                UnityPlayer.currentActivity.getApplicationContext(),
                PhotoViewActivity.class);
        intent.putExtra("type", type);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Returns null for a null bitmap or on an IOException. PNG ignores the quality value 100, and
     * Base64.DEFAULT inserts line breaks into long output.
     */
    public static String bitmapToBase64(Bitmap bitmap) {

        String result = null;

        ByteArrayOutputStream baos = null;

        try {

            if (bitmap != null) {

                baos = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);



                baos.flush();

                baos.close();



                byte[] bitmapBytes = baos.toByteArray();

                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);

            }

        } catch (IOException e) {

            e.printStackTrace();

        } finally {

            try {

                if (baos != null) {

                    baos.flush();

                    baos.close();

                }

            } catch (IOException e) {

                e.printStackTrace();

            }

        }

        return result;

    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed text, and the result is null when
     * the bytes are not a decodable image.
     */
    public static Bitmap base64ToBitmap(String base64Data) {

        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

    }


}
