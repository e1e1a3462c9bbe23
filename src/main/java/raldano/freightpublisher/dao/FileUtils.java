/*
 * Provides a lazily created singleton that reads and writes whole text files under external
 * storage and keeps login data and named update times in the SharedPreferences file
 * DataCache.SHAREDPREFERENCE. Each getter reads one login key and returns null when that key is
 * absent. The two login setters rewrite all six login keys, reading the current values back
 * through those getters before committing. File errors are printed and swallowed, so callers get
 * an empty or partial string instead of an exception.
 */
package raldano.freightpublisher.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import raldano.freightpublisher.js.JSON;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
    private static FileUtils mFileUtils;
    /**
     * Set only by the first getInstance call; the context passed on later calls is ignored.
     */
    private static Context mContext;

    private FileUtils() {
    }

    public static FileUtils getInstance(Context context) {
        if (mFileUtils == null) {
            mContext = context;
            mFileUtils = new FileUtils();
        }
        return mFileUtils;
    }

    /**
     * dir is concatenated straight onto the external storage path, so it must start with a
     * separator; for example, "/Decoration" names an entry directly under the storage root.
     */
    public String read(String dir) {
        StringBuilder mStringBuilder = new StringBuilder("");
        try {
            InputStreamReader mInputStream = new InputStreamReader(new FileInputStream(Environment.getExternalStorageDirectory() + dir), DataCache.CHARSET);
            char[] buffer = new char[2048];
            int hasRead = 0;

            // Reads in 2048-char chunks until read returns -1 at end of stream.
            while ((hasRead = mInputStream.read(buffer)) > 0) {
                mStringBuilder.append(buffer, 0, hasRead);
            }
            mInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mStringBuilder.toString();
    }


    public void write(String string, String dir) {
        try {
            // Opened without append, so any existing file is truncated and replaced by string.
            FileOutputStream outputStream = new FileOutputStream(Environment.getExternalStorageDirectory() + dir);
            outputStream.write(string.getBytes(DataCache.CHARSET));
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 存储登录信息
     */
    public void storeLoginInfo(String telephone, String password, JSON result) {
        SharedPreferences cache = mContext.getSharedPreferences(DataCache.SHAREDPREFERENCE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cache.edit();
        editor.putString(DataCache.LoginInfo.TELEPHONE, telephone);
        editor.putString(DataCache.LoginInfo.PASSWORD, password);
        // The id, userState, unReadMsgCnt and userType fields of the login reply map to the CYZID,
        // USERSTATE, MSGCNT and USERTYPE keys; commit writes synchronously.
        editor.putString(DataCache.LoginInfo.CYZID, result.getString("id"));
        editor.putString(DataCache.LoginInfo.USERSTATE, result.getString("userState"));
        editor.putString(DataCache.LoginInfo.MSGCNT, result.getString("unReadMsgCnt"));
        editor.putString(DataCache.LoginInfo.USERTYPE, result.getString("userType"));
        editor.commit();
    }

    /**
     * 清空登录信息
     */
    public void freshLoginInfo() {
        SharedPreferences cache = mContext.getSharedPreferences(DataCache.SHAREDPREFERENCE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cache.edit();
        // Removes only the six login keys; update times stored by setUpdateTime stay in the same
        // file.
        editor.remove(DataCache.LoginInfo.TELEPHONE);
        editor.remove(DataCache.LoginInfo.PASSWORD);
        editor.remove(DataCache.LoginInfo.CYZID);
        editor.remove(DataCache.LoginInfo.USERSTATE);
        editor.remove(DataCache.LoginInfo.MSGCNT);//未阅读消息数
        editor.remove(DataCache.LoginInfo.USERTYPE);
        editor.commit();
    }

    public final void setUserState(String userstate) {
        SharedPreferences cache = mContext.getSharedPreferences(DataCache.SHAREDPREFERENCE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cache.edit();
        // The other five values are read back before the commit; a getter that returns null is
        // passed to putString, which per the SharedPreferences contract removes that key, so
        // absent keys stay absent.
        editor.putString(DataCache.LoginInfo.TELEPHONE, getLoginTel());
        editor.putString(DataCache.LoginInfo.PASSWORD, getLoginPassword());
        editor.putString(DataCache.LoginInfo.CYZID, getLoginID());
        editor.putString(DataCache.LoginInfo.USERSTATE, userstate);
        editor.putString(DataCache.LoginInfo.USERTYPE, getUserType());
        editor.putString(DataCache.LoginInfo.MSGCNT, getUnreadMsgCnt());
        editor.commit();
    }

    public final void setUnreadMsgCnt(String msgCnt) {
        SharedPreferences cache = mContext.getSharedPreferences(DataCache.SHAREDPREFERENCE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cache.edit();
        // Same rewrite pattern as setUserState, with only MSGCNT taking the new value.
        editor.putString(DataCache.LoginInfo.TELEPHONE, getLoginTel());
        editor.putString(DataCache.LoginInfo.PASSWORD, getLoginPassword());
        editor.putString(DataCache.LoginInfo.CYZID, getLoginID());
        editor.putString(DataCache.LoginInfo.USERSTATE, getUserState());
        editor.putString(DataCache.LoginInfo.USERTYPE, getUserType());
        editor.putString(DataCache.LoginInfo.MSGCNT, msgCnt);
        editor.commit();
    }

    public final String getUserType() {
        SharedPreferences cache = mContext.getSharedPreferences(
                DataCache.SHAREDPREFERENCE, Context.MODE_PRIVATE);
        if (cache != null) {
            // Returns null when no login has been stored or after freshLoginInfo has run.
            return cache.getString(DataCache.LoginInfo.USERTYPE, null);
        } else {
            return null;
        }
    }

    public final String getLoginTel() {
        SharedPreferences cache = mContext.getSharedPreferences(
                DataCache.SHAREDPREFERENCE, Context.MODE_PRIVATE);
        if (cache != null) {
            return cache.getString(DataCache.LoginInfo.TELEPHONE, null);
        } else {
            return null;
        }
    }

    public final String getLoginID() {
        SharedPreferences cache = mContext.getSharedPreferences(
                DataCache.SHAREDPREFERENCE, Context.MODE_PRIVATE);
        if (cache != null) {
            return cache.getString(DataCache.LoginInfo.CYZID, null);
        } else {
            return null;
        }
    }

    public final String getLoginPassword() {
        SharedPreferences cache = mContext.getSharedPreferences(
                DataCache.SHAREDPREFERENCE, Context.MODE_PRIVATE);
        if (cache != null) {
            return cache.getString(DataCache.LoginInfo.PASSWORD, null);
        } else {
            return null;
        }
    }

    public final String getUserState() {
        SharedPreferences cache = mContext.getSharedPreferences(DataCache.SHAREDPREFERENCE,
                Context.MODE_PRIVATE);
        if (cache != null) {
            return cache.getString(DataCache.LoginInfo.USERSTATE, null);
        } else {
            return null;
        }
    }

    public final String getUnreadMsgCnt() {
        SharedPreferences cache = mContext.getSharedPreferences(DataCache.SHAREDPREFERENCE,
                Context.MODE_PRIVATE);
        if (cache != null) {
            return cache.getString(DataCache.LoginInfo.MSGCNT, null);
        } else {
            return null;
        }
    }

    /**
     * Stores the current time, formatted "yyyy-MM-dd HH:mm:ss" in the default time zone, under the
     * caller's key and returns the result of commit.
     */
    public boolean setUpdateTime(String name) {
        SharedPreferences cache = mContext.getSharedPreferences(DataCache.SHAREDPREFERENCE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cache.edit();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.CHINA);
        editor.putString(name, sdf.format(new Date()));
        return editor.commit();
    }

    public String getUpdateTime(String name) {
        SharedPreferences cache = mContext.getSharedPreferences(DataCache.SHAREDPREFERENCE,
                Context.MODE_PRIVATE);

        if (cache == null) {
            return null;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.CHINA);
            // When nothing is stored under name, the current time is returned, so a never-set key
            // reads back as "just updated".
            return cache.getString(name, sdf.format(new Date()));
        }
    }

}
