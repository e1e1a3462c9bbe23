/*
 * Holds constant names shared by the cache code: the SharedPreferences file name, the charset
 * FileUtils uses for file text, a directory string, page-name strings, and the keys under which
 * login data is stored.
 */
package raldano.freightpublisher.dao;

public interface DataCache {

    public static final String SHAREDPREFERENCE = "Decoration";//cache的名字
    public static final String TAG = "DB";
    /**
     * FileUtils uses this charset both to decode in read and to encode in write, so a file written
     * by one reads back unchanged through the other.
     */
    public static final String CHARSET = "utf-8";
    public static final String DIR = "/Decoration";

    public interface PageName {
        public static final String PROPROCESS = "proprocess";//算账发布
        public static final String MYPROS = "mypros";//我的项目
        public static final String ONBIDDING = "onbidding";//正在算账
        public static final String BID = "bid";//算账公司
        public static final String WORKER = "worker";//施工队
        public static final String CASE = "case";//实地考察
    }

    /**
     * FileUtils.storeLoginInfo writes these six keys together, and freshLoginInfo removes the same
     * six.
     */
    public interface LoginInfo {//登录信息
        public static final String TELEPHONE = "telephone";
        public static final String PASSWORD = "password";
        public static final String CYZID = "cyzId";
        public static final String USERSTATE = "userState";
        public static final String MSGCNT = "msgCnt";
        public static final String USERTYPE = "userType";
    }

}
