package app.pelrivex.androidtv;

import android.content.pm.SigningInfo;
import android.os.incremental.IncrementalManager;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the part of the TV's package manager that reads an APK's signer, which Robolectric
 * lacks. PackageManager.getPackageArchiveInfo runs the framework's own parser and APK signature
 * verifier; two Robolectric gaps stop it. Set up by a test with
 * {@code @Config(shadows = {PackageArchiveShadows.ReadByPread.class, PackageArchiveShadows.ParsedSigners.class})}.
 */
final class PackageArchiveShadows {
    /**
     * The verifier memory-maps the archive through an Android-only DirectByteBuffer constructor the
     * JVM lacks. For files on incremental storage it reads them with pread instead, so every file
     * counts as such.
     */
    @Implements(value = IncrementalManager.class, isInAndroidSdk = false)
    public static class ReadByPread {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /**
     * Robolectric's own SigningInfo shadow reports only signers a test sets, and so none for an
     * archive. With this empty shadow in its place, the framework's SigningInfo answers from the
     * signing details the verifier read.
     */
    @Implements(SigningInfo.class)
    public static class ParsedSigners {
    }
}
