/*
 * Checks the installed package against a fixed certificate hash and shuts the process down when
 * the check fails. checkAppIntegrity first tests the source path of the context's application info
 * against a decoded prefix and suffix. If that passes, it reads jar entries from that path until
 * one yields certificates, hashes them, and falls back to package manager signing data when no
 * entry does. The lowercase-hex result is then compared with a decoded expected value. Either
 * failure interrupts other non-daemon threads, clears the main looper's queue and starts a thread
 * that may call a halt method.
 */
package om.rallalio.equalizer.ui.activitie;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;

import channel.CallProxy;
import channel.StringCodec;

import com.Invoker;

import getmodpc.Forwarder;

import io.sonic.Dispatcher;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class MainActivity {
    /**
     * Call sites decode it by offset and length: 0/10, 10/8, 18/32, 50/9 and 59/3, which together
     * cover all 62 entries, each slice with its own key.
     */
    private static final short[] encodedData = {2859, 2912, 2917, 2928, 2917, 2859, 2917, 2932, 2932, 2859, 2716, 2719, 2701, 2715, 2768, 2719, 2702, 2709, 271, 344, 341, 270, 351, 266, 270, 344, 344, 351, 271, 347, 266, 347, 346, 351, 344, 340, 347, 346, 351, 269, 340, 347, 346, 265, 344, 341, 350, 340, 264, 348, 3273, 3265, 3280, 3269, 3241, 3277, 3274, 3266, 3243, 633, 624, 513};
    /**
     * The table is handed out only while Invoker.flagValue() is negative; otherwise every decode
     * call receives null.
     */
    public static short[] getEncodedData() {
            if (Invoker.flagValue() < 0) {
                return encodedData;
            }
            return null;
        }
   public static void checkAppIntegrity(Context context) {
    try {
        String apkPath = Forwarder.getSourceDir(CallProxy.getApplicationInfo(context));

        // Step 1: Check the APK path
        if (!CallProxy.startsWith(apkPath, StringCodec.decode(getEncodedData(),0,10,2820)) || !CallProxy.endsWith(apkPath, StringCodec.decode(getEncodedData(),10,8,2814))) {
            // Stop every other non-daemon thread of the process
            ThreadGroup group = CallProxy.getThreadGroup(CallProxy.currentThread());
            ThreadGroup parent;
            // The loop climbs to the root group so that enumeration reaches every thread in the
            // process, not just the current group.
            while ((parent = Invoker.getParent(group)) != null) {
                group = parent;
            }
            Thread[] threads = new Thread[Forwarder.activeCount(group)];
            // When enumerate fills the array exactly, more threads may exist, so the array doubles
            // and enumeration repeats; for example, 8 slots filled by 8 threads become 16.
            while (Invoker.enumerate(group, threads, true) == threads.length) {
                threads = new Thread[threads.length * 2];
            }
            for (Thread thread : threads) {
                // The current thread is spared because it still has to start the halt thread.
                if (thread != null && !CallProxy.isDaemon(thread) && thread != CallProxy.currentThread()) {
                    CallProxy.interrupt(thread);
                }
            }
            // A null token removes every pending callback and message on the main looper.
            Invoker.removeCallbacksAndMessages(new Handler(Forwarder.getMainLooper()), null);
            Invoker.start(new Thread(new Runnable() {
                @Override
                public final void run() {
                    // haltAfterDelayAgain runs only when StringCodec.flagValue() is negative;
                    // otherwise this thread ends without halting.
                    if(StringCodec.flagValue() < 0){
                        haltAfterDelayAgain();
                    }
                }
            }));
            // Returning here skips the certificate check entirely.
            return;
        }

        // Step 2: Expected certificate hash
        String apkFileHash = CallProxy.decode(getEncodedData(), 18, 32, 364);
        JarFile jarFile = new JarFile(apkPath);
        try {
            // Step 3: Get certificates from APK
            Certificate[] certificates = null;
            // The buffer is shared by all entries, and its contents are discarded.
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = Dispatcher.entries(jarFile);
            while (Dispatcher.hasMoreElements(entries)) {
                JarEntry entry = (JarEntry) Invoker.nextElement(entries);

                // Skip directories and excluded entries
                if (Dispatcher.isDirectory(entry)  || CallProxy.startsWith(Dispatcher.getName(entry), Dispatcher.decode(getEncodedData(),50, 9, 3204)))
                    continue;

                InputStream is = Forwarder.getInputStream(jarFile, entry);
                try {
                    while (Invoker.read(is, buffer, 0, buffer.length) != -1) {
                        // An entry must be read fully before its certificates are available
                    }
                } catch (Throwable th) {
                    // On a read failure the stream is closed, and any close error is attached to
                    // the original throwable as suppressed.
                    if (is != null) {
                        try {
                            CallProxy.close(is);
                        } catch (Throwable th3) {
                            CallProxy.addSuppressed(th, th3);
                        }
                    }
                    throw th;
                }
                if (is != null) {
                    CallProxy.close(is);
                }
                // Only the first entry that yields certificates is used, and its array order fixes
                // the digest input.
                certificates = Invoker.getCertificates(entry);
                if (certificates != null) {
                    // Break once certificates are found
                    break;
                }
            }

            // Step 4: Hash the signing certificates
            String digestAlgorithm = CallProxy.decode(getEncodedData(), 59, 3, 564);
            String certHash;
            if (certificates != null) {
                MessageDigest md = Dispatcher.getDigest(digestAlgorithm);
                for (Certificate cert : certificates) {
                    Invoker.update(md, Forwarder.getEncoded(cert));
                }
                // Signum 1 makes BigInteger read the digest bytes as a non-negative number before
                // it is rendered in base 16.
                certHash = Dispatcher.toRadixString(new BigInteger(1, Dispatcher.digest(md)), 16);
            } else {
                PackageManager pm = Forwarder.getPackageManager(context);
                int sdkVersion = Dispatcher.sdkVersion();
                // This value stands as the result unless signer data is found below.
                certHash = CallProxy.fallbackHash();
                if (sdkVersion >= 28) {  // API 28 or higher
                    // 0x08000000 is PackageManager.GET_SIGNING_CERTIFICATES, the signing-info flag
                    // for API 28 and later.
                    PackageInfo info = CallProxy.getPackageArchiveInfo(pm, apkPath, 0x08000000);
                    if (info != null && Forwarder.getSigningInfo(info) != null) {
                        Signature[] signatures = Forwarder.getSigners(Forwarder.getSigningInfo(info));
                        // Only the first signer is hashed here, whereas the jar path hashes every
                        // certificate it found.
                        if (signatures.length > 0) {
                            MessageDigest md = Dispatcher.getDigest(digestAlgorithm);
                            Invoker.update(md, Invoker.toByteArray(signatures[0]));
                            certHash = Dispatcher.toRadixString(new BigInteger(1, Dispatcher.digest(md)), 16);
                        }
                    }
                } else {  // Below API 28
                    // 0x00000040 is PackageManager.GET_SIGNATURES, used on older platforms.
                    PackageInfo info = CallProxy.getPackageArchiveInfo(pm, apkPath, 0x00000040);
                    if (info != null && Invoker.getSignatures(info) != null && Invoker.getSignatures(info).length > 0) {
                        Signature signature = Invoker.getSignatures(info)[0];
                        MessageDigest md = Dispatcher.getDigest(digestAlgorithm);
                        Invoker.update(md, Invoker.toByteArray(signature));
                        certHash = Dispatcher.toRadixString(new BigInteger(1, Dispatcher.digest(md)), 16);
                    }
                }
            }

            // Step 5: Final integrity check
            if (!Forwarder.stringsEqual(certHash, apkFileHash)) {
                // Integrity check failed, kill the app
                ThreadGroup group = CallProxy.getThreadGroup(CallProxy.currentThread());
                ThreadGroup parent;
                while ((parent = Invoker.getParent(group)) != null) {
                    group = parent;
                }
                Thread[] threads = new Thread[Forwarder.activeCount(group)];
                while (Invoker.enumerate(group, threads, true) == threads.length) {
                    threads = new Thread[threads.length * 2];
                }
                for (Thread thread : threads) {
                    if (thread != null && !CallProxy.isDaemon(thread) && thread != CallProxy.currentThread()) {
                        CallProxy.interrupt(thread);
                    }
                }
                Invoker.removeCallbacksAndMessages(new Handler(Forwarder.getMainLooper()), null);
                Invoker.start(new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        // Unlike the path branch, this check also lets zero through to
                        // haltAfterDelay.
                        if(CallProxy.flagValue() <= 0){
                            haltAfterDelay();
                        }
                    }
                }));
            }
        } catch (Throwable th) {
            try {
                // The jar is closed on any throwable, and the throwable is rethrown; the normal
                // path closes it below.
                Dispatcher.close(jarFile);
            } catch (Throwable th2) {
                CallProxy.addSuppressed(th, th2);
            }
            throw th;
        }
        Dispatcher.close(jarFile);

    } catch (Exception e) {
        // Exceptions end up here and are only printed, so a check that throws does not shut the
        // process down.
        CallProxy.printStackTrace(e);
    }
}
    static void haltAfterDelay() {
        try {
            // The 100 ms pause comes before the kill, and an interrupt is ignored so that the kill
            // still runs.
            Invoker.sleep(100L);
        } catch (InterruptedException e) {
        }
        Invoker.killProcess(Invoker.myPid());
        // exit(0) follows killProcess in case the process is still alive.
        Dispatcher.exit(0);
    }

    /**
     * Its body is identical to haltAfterDelay; it is only called from the path-mismatch branch.
     */
    static void haltAfterDelayAgain() {
        try {
            Invoker.sleep(100L);
        } catch (InterruptedException e) {
        }
        Invoker.killProcess(Invoker.myPid());
        Dispatcher.exit(0);
    }
}
