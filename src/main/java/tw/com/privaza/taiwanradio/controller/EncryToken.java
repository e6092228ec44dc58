/*
 * Loads the datas_lib native library and, while the class is being initialized, copies a token,
 * seven IVs, seven keys and two auth values out of it into public static strings that other code
 * reads directly. The loader looks for libdatas_lib.so first in the stored native-library
 * directory, then in the stored data-directory lib folder, and otherwise asks the system loader by
 * name. Further fallbacks run when those calls throw. The stored directories are private fields
 * that only isInitialized(Context) assigns, and each getter returns one of them unchanged.
 */
package tw.com.privaza.taiwanradio.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import io.vov.vitamio.utils.Log;

import java.io.File;

public class EncryToken {
    /**
     * The static initializer fills these by calling getIV with indexes 1 to 7 and decoding the
     * bytes with the platform default charset. ky1 to ky7 come from getKey and hiAuth1 and hiAuth2
     * from getHiKey in the same way.
     */
    public static String iv1;
    public static String iv2;
    public static String iv3;
    public static String iv4;
    public static String iv5;
    public static String iv6;
    public static String iv7;
    public static String ky1;
    public static String ky2;
    public static String ky3;
    public static String ky4;
    public static String ky5;
    public static String ky6;
    public static String ky7;
    public static String hiAuth1;
    public static String hiAuth2;
    public static String token;
    private static String radioLibraryPath;
    private static String browserlibraryPath;
    private static String radioDataPath;

    static {
        try {
            // Stays empty when neither candidate file exists, and control then goes to
            // loadLibrary, which searches the system library path for the short name datas_lib.
            String libdir = "";
            if (new File(EncryToken.getLibraryPath()+"libdatas_lib.so").exists()) {
                libdir = EncryToken.getLibraryPath();
            } else if (new File(EncryToken.getDataPath()+"libdatas_lib.so").exists()) {
                libdir = EncryToken.getDataPath();
            }
            if (libdir!=null && !libdir.isEmpty())
                System.load(libdir+"libdatas_lib.so");
            else System.loadLibrary("datas_lib");

        } catch(Exception e){
            Log.e("load radio library error 1");
            try {
                if(new File(EncryToken.getBrowserLibraryPath()+"/datas_lib").exists()) {
                    System.load(EncryToken.getBrowserLibraryPath()+"/datas_lib");
                }
                System.load("datas_lib");
            } catch(UnsatisfiedLinkError e2){
                // These paths are tried in order and the loop stops at the first one that loads. A
                // failure is logged and the loop moves on to the next path.
                String[] basePaths = {"datas_lib",
                        EncryToken.getLibraryPath()+"datas_lib"};
                for(String base : basePaths){
                    try {
                        System.load(base);
                        break;
                    } catch(UnsatisfiedLinkError e3){
                        Log.e("load radio library error 2");
                        e3.printStackTrace();
                    }
                }
            }
        }
        // Runs after the load attempts. Each native call needs the library to be linked, and an
        // unlinked native method throws UnsatisfiedLinkError, which fails class initialization.
        token = new String(EncryToken.getToken(new Object()));
        EncryToken.iv1 = new String(EncryToken.getIV(1));
        EncryToken.iv2 = new String(EncryToken.getIV(2));
        EncryToken.iv3 = new String(EncryToken.getIV(3));
        EncryToken.iv4 = new String(EncryToken.getIV(4));
        EncryToken.iv5 = new String(EncryToken.getIV(5));
        EncryToken.iv6 = new String(EncryToken.getIV(6));
        EncryToken.iv7 = new String(EncryToken.getIV(7));
        EncryToken.ky1 = new String(EncryToken.getKey(1));
        EncryToken.ky2 = new String(EncryToken.getKey(2));
        EncryToken.ky3 = new String(EncryToken.getKey(3));
        EncryToken.ky4 = new String(EncryToken.getKey(4));
        EncryToken.ky5 = new String(EncryToken.getKey(5));
        EncryToken.ky6 = new String(EncryToken.getKey(6));
        EncryToken.ky7 = new String(EncryToken.getKey(7));
        EncryToken.hiAuth1 = new String(EncryToken.getHiKey(1));
        EncryToken.hiAuth2 = new String(EncryToken.getHiKey(2));
    }
    public static native byte[] getIV(int index);

    public static native byte[] getKey(int index);

    public static native byte[] getToken(Object obj);

    public static native byte[] getHiKey(int index);

    /**
     * Rewrites the array in place, changing each '~' byte to 'U', and returns the same array: the
     * bytes of "a~b" become "aUb".
     */
    public static byte[] convertByteData(byte[] bDatas) {
        for (int i=0; i < bDatas.length; i++) {
            if (bDatas[i] == '~') bDatas[i] = 'U';
        }
        return bDatas;
    }

    /**
     * Trims the path and ends it with one slash. Null gives "/" and "/data/x" gives "/data/x/",
     * while "/data/x/" first becomes "/data/x//" and then drops the last character. A bare "/"
     * stays "//" because the check needs more than two characters.
     */
    private static String fixLastSlash(String dir) {
        String ret = "/";
        if( dir != null ) {  ret = dir.trim() + "/"; }
        if( ret.length() > 2 && ret.charAt(ret.length() - 2 ) == '/' ) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    private static String getDataDir(Context context) {
        String ret = null;
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        if( applicationInfo.dataDir != null ) {
            ret = fixLastSlash(applicationInfo.dataDir);
        } else {
            ret = "/data/data/" + applicationInfo.packageName + "/";
        }
        return ret;
    }

    private static String getLibraryPath() {
        return radioLibraryPath;

    }

    private static String getBrowserLibraryPath() {
        return browserlibraryPath;
    }

    private static String getDataPath() {
        return radioDataPath;
    }

    /**
     * Records the three directories the loader consults and always returns true. The data path is
     * the data directory plus lib/, and getDir creates the private libs directory if it is absent.
     */
    public static boolean isInitialized(Context ctx) {
        radioLibraryPath = ctx.getApplicationInfo().nativeLibraryDir +"/";
        radioDataPath = getDataDir(ctx) + "lib/";
        browserlibraryPath = ctx.getApplicationContext().getDir("libs", Context.MODE_PRIVATE).getPath();
        return true;

    }



}
