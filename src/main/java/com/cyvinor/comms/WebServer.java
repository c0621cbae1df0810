/*
 * Serves files from the app's external storage directory over HTTP on port 8080 using NanoHTTPD.
 * The URI of each GET request is appended to the storage root path. The result must still lie
 * inside that root after canonicalizing, and the file is then streamed back as audio/mpeg. Any
 * other method is refused with FORBIDDEN.
 */
package com.cyvinor.comms;

import android.content.Context;
import android.util.Log;

import com.cyvinor.utilities.Utilities;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WebServer extends NanoHTTPD {

    // 8080 is commonly used as a web test port.
    private Context mContext;

    public WebServer(Context context) throws IOException {
        super(8080);
        mContext = context;
    }

    @Override
    public Response serve(IHTTPSession session) {

        //check the request type
        Method method = session.getMethod();
        String uri = session.getUri();

        Log.v("WebServer", "request method: " + method + " uri: " + uri + " from : " + session.getHeaders().get("http-client-ip"));

        //decode request
        if(method == Method.GET) {
            //make sure we have a valid file name
            FileInputStream inputStream;
            try {
                String rootPath = Utilities.getExternalStoragePath(mContext).getPath();
                File file = new File(rootPath + uri);
                // refuse paths that leave the storage directory
                String root = new File(rootPath).getCanonicalPath() + File.separator;
                // Comparing canonical paths against the root plus a trailing separator catches
                // both ".." steps and sibling folders. With root /sdcard/app, the URI
                // /../app2/a.mp3 resolves to /sdcard/app2/a.mp3, which lacks the /sdcard/app/
                // prefix, so it gets NOT_FOUND. A request for the root directory itself also fails
                // this test.
                if (!file.getCanonicalPath().startsWith(root)) {
                    return new Response(Response.Status.NOT_FOUND, "text/plain", "Missed me by that much...");
                }
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return new Response(Response.Status.NOT_FOUND, "text/plain", "Missed me by that much...");
            } catch (IOException e) {
                return new Response(Response.Status.NOT_FOUND, "text/plain", "Missed me by that much...");
            }
            // Every file is labelled audio/mpeg, whatever its extension.
            return new Response(Response.Status.OK, "audio/mpeg", inputStream);
        } else {
            return new Response(Response.Status.FORBIDDEN, "text/plain", "Take off A...");
        }
    }
}
