/*
 * Decides whether the device looks rooted by running a chain of separate probes: build tags, a
 * superuser APK path, a busybox command, a write-then-read of a file under /data, su binaries in
 * fixed directories, and a which lookup for su. isDeviceRooted is the only public entry, and it
 * stops at the first probe that reports true. The probes that start processes share
 * executeCommand, which collects stdout lines. checkGetRootAuth starts su itself and waits at most
 * 800 ms for it to exit. Failures are caught inside the probes or in executeCommand and count as a
 * negative result.
 */
package com.mm.rifle;

import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

class RootUtils {
    /**
     * 检查debug版本
     */
    private static boolean checkDeviceDebuggable() {
        // Build.TAGS contains "test-keys" when the system image was signed with test keys rather
        // than release keys; a null TAGS counts as not debuggable.
        String tags = android.os.Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否存在超级用户的apk文件
     */
    private static boolean checkSuperuserApk() {
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 检查是否存在SU文件
     */
    private static boolean checkRootPathSU() {
        // Only existence is tested, not whether the file can run; the first directory holding an
        // su file ends the loop with true.
        String[] paths = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        try {
            for (String path : paths) {
                if (new File(path + "su").exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 通过使用which命令来寻找su文件的位置
     */
    private static boolean checkRootWhichSU() {
        // The which binary is addressed by a fixed path; if it is absent, exec fails,
        // executeCommand returns null and the result is false.
        String[] cmds = {"/system/xbin/which", "su"};
        // which prints su's path only when su is found; no output means no su.
        ArrayList<String> result = executeCommand(cmds);
        if (result != null && !result.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 执行shell命令查看，是否获取到root权限
     */

    private static ArrayList<String> executeCommand(String[] strCmds) {
        ArrayList<String> list = new ArrayList<String>();
        Process proc = null;
        try {
            // The array form starts the program without a shell. Failing to start returns null,
            // which callers can tell apart from an empty list meaning the command ran with no
            // output.
            proc = Runtime.getRuntime().exec(strCmds);// 如果有设置环境变量，将使用设置的变量，如PATH
        } catch (Exception e) {
            return null;
        }

        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));

        BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        try {
            String line = null;
            // readLine blocks until the process closes stdout, so the loop ends when the command
            // finishes; stderr is never read. On a read error the lines gathered so far are
            // returned.
            while ((line = in.readLine()) != null) {
                list.add(line);
            }
        } catch (Exception e) {
            return list;
        } finally {
            // Ends the process and closes its streams.
            proc.destroy();
        }

        return list;
    }

    /**
     * 检查是否被授权
     */
    private static synchronized boolean checkGetRootAuth() {
        Process process = null;
        DataOutputStream os = null;
        try {
            // Starts su with no arguments and feeds "exit" on stdin; only an exit code of 0 within
            // the time limit counts as granted root, while any other code, a timeout or an
            // exception gives false.
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("exit\n");
            os.flush();
            // One-element arrays let the anonymous Runnable write results back, because locals it
            // captures must be effectively final.
            int[] exitValue = {-1};
            final boolean[] waiting = {true};

            // Process.waitFor with a timeout exists only from API 26; older versions wait on a
            // ThreadUtils worker thread and signal through a monitor instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (process.waitFor(800, TimeUnit.MILLISECONDS)) {
                    exitValue[0] = process.exitValue();
                } else {
                    return false;
                }
            } else {
                final Process finalProcess = process;
                ThreadUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            exitValue[0] = finalProcess.waitFor();
                            // String literals are interned, so this block and the waiting block
                            // below lock the same object; setting the flag under the lock keeps a
                            // notify sent before wait starts from being lost.
                            synchronized ("getRootLocker") {
                                waiting[0] = false;
                                "getRootLocker".notifyAll();
                            }
                        } catch (InterruptedException e) {
                            CrashLog.printErrStackTrace(e);
                        }
                    }
                });

                synchronized ("getRootLocker") {
                    if (waiting[0]) {
                        "getRootLocker".wait(800);
                        // Still waiting after 800 ms, or after a wakeup without a notify, means no
                        // answer; the worker stays blocked in waitFor until destroy in finally
                        // ends su.
                        if (waiting[0]) {
                            return false;
                        }
                    }
                }
            }

            if (exitValue[0] == 0) {
                return true;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                // destroy runs whether su exited or timed out, so no su process is left running
                // after the check.
                process.destroy();
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * 检查手机是否安装了busybox
     */
    private static synchronized boolean checkBusybox() {
        ArrayList<String> list;
        try {
            // Only whether the command could be started matters: any non-null list, even an empty
            // one, makes the method return true; the output is not inspected.
            list = executeCommand(new String[]{"busybox", "df"});
        } catch (Exception e) {
            return false;
        }
        if (list != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否有读写root系统文件的权限。
     */
    private static synchronized boolean checkAccessRootData() {
        try {
            // A marker string is written to /data/su_test and read back; the two match only when
            // the app can write and read under /data. The file is not deleted afterwards.
            String test = "test_ok";
            String testFile = "/data/su_test";
            writeFile(testFile, test);
            if (test.equals(readFile(testFile))) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * 将数据写入到本地，相当于建立本地文件操作，可用于判断是否开启了root权限
     */
    private static Boolean writeFile(String filePath, String content) {
        // Any failure while opening or writing yields false; checkAccessRootData ignores this
        // value and relies on the read-back comparison instead.
        Boolean flag = true;
        try {
            FileOutputStream dos = new FileOutputStream(filePath);
            dos.write(content.getBytes());
            dos.close();
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * 读取文件中的数据，相当于对文件的操作。
     */
    private static String readFile(String filePath) {
        File file = new File(filePath);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The file is read in 1024-byte chunks and decoded with the platform default charset.
            // Null is returned on any error, such as a missing file, and null never equals the
            // marker.
            byte[] temp = new byte[1024];
            int length = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((length = in.read(temp)) > 0) {
                bos.write(temp, 0, length);
            }
            return new String(bos.toByteArray());
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * @return 判断当前设备是否已经root
     */
    public static boolean isDeviceRooted() {
        // The || chain evaluates left to right and stops at the first true. The busybox process,
        // the /data write and the which process therefore run only when every earlier probe
        // returned false.
        return RootUtils.checkDeviceDebuggable() || RootUtils.checkSuperuserApk() || RootUtils.checkBusybox()
                || RootUtils.checkAccessRootData() || RootUtils.checkRootPathSU() || RootUtils.checkRootWhichSU();
    }
}
