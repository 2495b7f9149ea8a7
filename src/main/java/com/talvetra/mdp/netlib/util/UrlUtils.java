/*
 * Holds request path constants, a fallback host list, and connect and read timeout values kept as
 * shared static state. The list setter and the retry flag pass straight to CDNUtils, while the
 * timeouts are only stored here for callers to read.
 */
package com.talvetra.mdp.netlib.util;

import com.liulishuo.okdownload.core.util.CDNUtils;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class UrlUtils {
    public static final String GAME_LIST = "/game/room/sync/gameList";
    public static final String CHECK_STATUS = "checkStatus";
    public static final String MATCH_GAME = "/game/match/game";
    public static final String GAME_LIST_CHAT = "/game/room/sync/OneVOneGameList";

    /**
     * Fallback list used when setDnsList gets null or an empty list.
     */
    private static final List<String> dnsList = new Vector<>(Arrays.asList("cdn-one.example", "cdn-two.example"));

    private static int mTimeout = 2;
    private static int mReadTimeout = 10;

    /**
     * A new random UUID on each call, in its 36-character text form.
     */
    public static String generateTraceId() {
        return UUID.randomUUID().toString();
    }

    public static void setDnsList(List<String> dnsList) {
        // Null and empty lists both fall back to the built-in hosts, so CDNUtils never receives an
        // empty list from here.
        CDNUtils.setDnsList(dnsList == null || dnsList.size() == 0 ? UrlUtils.dnsList : dnsList);
    }

    public static void setRetry(boolean retry) {
        CDNUtils.setRetry(retry);
    }

    public static void setTimeout(int connectTimeout) {
        mTimeout = connectTimeout;
    }

    public static int getTimeout() {
        return mTimeout;
    }

    public static void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    public static int getReadTimeout() {
        return mReadTimeout;
    }
}
