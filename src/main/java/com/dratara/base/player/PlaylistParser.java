/*
 * Resolves a list of stream addresses on a background thread into playable urls. Addresses ending
 * in .m3u, .pls or .asx are downloaded over HTTP and their entries extracted, and every other
 * address is passed through unchanged. doInBackground works on the urls given to the constructor,
 * not on the arguments passed to execute. It gathers results in first-seen order with duplicates
 * dropped. onPostExecute then filters and trims that set on the UI thread and hands it to the
 * callback, unless cancel() was called first.
 */
package com.dratara.base.player;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PlaylistParser extends AsyncTask<String, Integer, Set<String>> {
    private static String TAG = "PlaylistParser";

    /**
     * Receives at most five urls, each starting with http or "/", in the order they were found;
     * the set may be empty.
     */
    public interface IParserCallback {
        public void onParsingFinished(Set<String> urls);
    }

    private String[] urls = null;
    private IParserCallback callback;
    /**
     * Set by cancel() and read only in onPostExecute, so a cancelled parse still downloads but
     * never reaches the callback.
     */
    private boolean cancelled = false;

    public PlaylistParser(IParserCallback callback, String... urls) {
        this.callback = callback;
        this.urls = urls;
    }

    private String parsePlsLine(String line) {
        Log.i(TAG, "parsePlsLine()");
        String url = null;
        if(line == null) {
            return null;
        }

        line = line.trim();
        if (line.indexOf("http") >= 0)
            url = line.substring(line.indexOf("http"));
        else
            url = "";

        return url;
    }

    /**
     * Reads ASX content either in the '[Reference]' form (ref1=/ref2= entries ending in .asf; an
     * entry with no .asf after it is skipped) or in the XML form (quoted urls after '<ref' tags).
     * Tags are matched in lowercase; the urls keep their case.
     */
    private List<String>  parseAsxUrls(BufferedReader reader) {
        Log.i(TAG, "getAsxUrls()");
        List<String> urls = new ArrayList<String>();
        int pos = 0;

        int startPos = -1, endPos = -1, tempPos = -1;
        String content = "";
        String original = "";
        String line = "";

        // The lowercased copy is searched for tags while urls are cut from the unchanged copy at
        // the same positions, so both are built from the same lines joined without separators.
        try {
            while ((line = reader.readLine()) != null) {
                content += line.toLowerCase(Locale.US);
                original += line;
            }

            while (pos > -1) {
                if (content.indexOf("[reference]") > -1) {
                    // Looks for ref1= after the last match and falls back to ref2= when none is
                    // left; the loop ends once neither is found, because pos becomes -1.
                    startPos = content.indexOf("ref1=", pos + 1);
                    if (startPos < 0) {
                        pos++;
                        startPos = content.indexOf("ref2=", pos);
                    }
                    tempPos = startPos;

                    startPos += 4;
                    endPos = content.indexOf(".asf", startPos + 1);

                    if (tempPos > -1 && startPos > -1 && endPos > -1) {
                        urls.add(original.substring(startPos + 1, endPos + 4));
                    }

                    pos = tempPos;
                } else {
                    pos++;
                    pos = content.indexOf("<ref", pos);

                    startPos = content.indexOf('"', pos);
                    endPos = content.indexOf('"', startPos + 1);

                    if (pos > -1 && startPos > -1 && endPos > -1) {
                        urls.add(original.substring(startPos + 1, endPos));
                    }
                }
            }
        } catch(IOException ex) {
            ex.printStackTrace();
        }

        return urls;
    }

    private List<String> parsePlsUrls(BufferedReader reader) {
        Log.i(TAG, "getPlsUrls()");
        List<String> urls = new ArrayList<String>();
        String line = "";
        int limit = 100;
        int i = 0;

        try {
            while (i < limit && (line = reader.readLine()) != null) {
                line = parsePlsLine(line);
                if (line != null && !line.equals("")) {
                    urls.add(line);
                }
                i++;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return urls;
    }

    private List<String> parseM3uUrls(BufferedReader reader) {
        Log.i(TAG, "getM3uUrls()");
        List<String> urls = new ArrayList<String>();
        String line = "";
        int limit = 100;
        int i = 0;

        try {
            // Keeps up to 100 lines that are not blank, comments (#) or tags (<); a kept line is
            // added as read, because isUrl trims only its own copy.
            while ((line = reader.readLine()) != null && i < limit) {
                if (i < limit && isUrl(line)) {
                    urls.add(line);
                }
                i++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return urls;
    }

    /**
     * Only sets the flag; the background work is not interrupted.
     */
    public void cancel() {
        Log.i(TAG, "cancel()");
        cancelled = true;
    }


    @Override
    protected Set<String> doInBackground(String... params) {
        Log.i(TAG, "doInBackground()");
        Set<String> finalUrls = new LinkedHashSet<>();
        HttpURLConnection c = null;

        for (int i = 0; i < urls.length; i++) {
            if(urls[i] == null) {
                continue;
            }
            // Extension matching is case-sensitive, so anything else, including ".M3U", is treated
            // as a direct stream url.
            if (!urls[i].endsWith(".m3u") && !urls[i].endsWith(".pls") && !urls[i].endsWith(".asx")) {
                finalUrls.add(urls[i]);
                continue;
            }

            try {
                URL url = new URL(urls[i]);
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                c.connect();
                // A non-200 response adds nothing. Any exception is logged and only skips this
                // address, and the connection is disconnected in every case.
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = c.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    if (urls[i].endsWith(".m3u")) {
                        finalUrls.addAll(parseM3uUrls(reader));
                    } else if (urls[i].endsWith(".pls")) {
                        finalUrls.addAll(parsePlsUrls(reader));
                    } else if (urls[i].endsWith(".asx")) {
                        finalUrls.addAll(parseAsxUrls(reader));
                    }
                    reader.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.w(TAG, "doInBackground() error: " + ex.getMessage());
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
        }
        return finalUrls;
    }

    protected boolean isUrl(String line) {
        line = line.trim();
        return (line.length() > 0 && (line.charAt(0) != '#') && (line.charAt(0) != '<'));
    }

    @Override
    protected void onPostExecute(Set<String> urls) {
        Log.i(TAG, "onPostExecute()");
        if(!cancelled) {
            Set<String> finalUrls = new LinkedHashSet<>();
            int i = 0;
            if(urls != null) {
                for (String u : urls) {
                    // Keep only entries starting with http or a path
                    if(u.startsWith("http") || u.startsWith("/")) {
                        finalUrls.add(u);
                        i++;
                    }

                    // Stops after the fifth kept url; entries that fail the prefix test do not
                    // count toward the five.
                    if(i >= 5) {
                        break;
                    }
                }
            }

            callback.onParsingFinished(finalUrls);
        }
    }

}
