/*
 * Reaches JDK internals by reflection to read a ZIP file's central directory bytes, check whether
 * an HTTPS connection reused a cached connection, get the DNS search list and the local host name.
 * Reflective handles are looked up once in `lazyInit`, guarded by the instance lock and the
 * initialized flag. The HTTP fields are static but are only filled when `lazyInit` runs, which
 * happens through the two zip methods. Until then, `isNotCachedHttpsURLConnection` returns false.
 */
package com.lanmeno.crs.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import sun.net.dns.ResolverConfiguration;
import sun.net.www.http.HttpClient;
import sun.net.www.protocol.http.HttpURLConnection;
import sun.net.www.protocol.https.HttpsURLConnectionImpl;

public class JDKAccessor {
    /**
     * For example, "1.8.0_292" counts as JDK 8 and "11.0.2" does not.
     */
    private static final Boolean isJDK8 = System.getProperty("java.version").startsWith("1.");

    private boolean initialized = false;
    private Field res;
    private Class cleanableResource;
    private Field zsrc;
    private Class source;
    private Field cen;
    private Method getCentralDirectory;
    private boolean canGetCentralDirectory;

    /**
     * The two lookups are separate, so a failed zip lookup does not block the HTTP fields; the
     * flag is set either way, so failures are never retried.
     */
    private synchronized void lazyInit() {
        if (initialized) {
            return;
        }
        try {
            if (isJDK8) {
                // On JDK 8, a private method returns the directory directly.
                this.getCentralDirectory = ZipFile.class.getDeclaredMethod("getCentralDirectory");
                this.getCentralDirectory.setAccessible(true);
            } else {
                // On later JDKs, the chain `ZipFile.res` → `zsrc` → `cen` is followed, each class
                // taken from the previous field's declared type.
                this.res = ZipFile.class.getDeclaredField("res");
                this.res.setAccessible(true);
                this.cleanableResource = res.getType();
                this.zsrc = cleanableResource.getDeclaredField("zsrc");
                this.zsrc.setAccessible(true);
                this.source = zsrc.getType();
                this.cen = source.getDeclaredField("cen");
                this.cen.setAccessible(true);
            }
            canGetCentralDirectory = true;
        } catch (Throwable ignored) {
            // Any failure resets every zip handle and leaves `canGetCentralDirectory` false.
            this.res = null;
            this.cleanableResource = null;
            this.zsrc = null;
            this.source = null;
            this.cen = null;
            this.getCentralDirectory = null;
        }
        try {
            connectionHttpsDelegateField = HttpsURLConnectionImpl.class.getDeclaredField("delegate");
            connectionHttpsDelegateField.setAccessible(true);

            connectionHttpField = HttpURLConnection.class.getDeclaredField("http");
            connectionHttpField.setAccessible(true);
        } catch (Throwable ignored) {
            // fine
        }

        initialized = true;
    }

    /**
     * Throws IllegalStateException when the handles could not be found.
     */
    public byte[] getZipFileCentralDirectory(ZipFile zipFile) throws UnsupportedOperationException, IllegalAccessException, InvocationTargetException {
        lazyInit();

        if (!canGetCentralDirectory) {
            throw new IllegalStateException("initialization failure");
        }

        Object cr = null;
        Object src = null;

        try {
            if (isJDK8) {
                return (byte[]) getCentralDirectory.invoke(zipFile);
            }
            cr = res.get(zipFile);
            src = zsrc.get(cr);
            return (byte[]) cen.get(src);
        } catch (Exception ex) {
            // A null intermediate object makes the next `get` fail, so a null `cr` or `src` here
            // is reported as an inconsistent zip file.
            if (cr == null || src == null) {
                throw new ZipFileInconsistentException("cleanable resource is null");
            } else {
                // All other failures are wrapped with the full reflective state for diagnosis.
                throw new RuntimeException(
                        "Failed to access central directory due to exception (" +
                                "file=" + zipFile + ", " +
                                "class=" + (zipFile == null ? null : zipFile.getClass()) + ", " +
                                "isJDK8=" + isJDK8 + ", " +
                                "getCentralDirectory=" + getCentralDirectory + ", " +
                                "res=" + res + ", " +
                                "zsrc=" + zsrc + ", " +
                                "cen=" + cen + ", " +
                                "cleanableResource=" + cr + ", " +
                                "source=" + src, ex);
            }
        }
    }

    public class ZipFileInconsistentException extends RuntimeException {
        ZipFileInconsistentException(String message) {
            super(message);
        }
    }

    /**
     * Calling this also triggers the one-time lookup.
     */
    public boolean supportsGetZipCentralDirectory() {
        lazyInit();

        return canGetCentralDirectory;
    }

    public List<String> getDnsResolverSearchList() throws IllegalAccessError {
        // Uses the JDK-internal resolver configuration; access can fail with IllegalAccessError.
        return ResolverConfiguration.open().searchlist();
    }

    private static Field connectionHttpsDelegateField;
    private static Field connectionHttpField;

    public boolean isNotCachedHttpsURLConnection(HttpsURLConnection conn) {
        // Without both fields, the method answers false, as if the connection were cached.
        if (connectionHttpsDelegateField == null || connectionHttpField == null)
            return false; //we can't reliably detect, so let's try if the connection works.

        try {
            Object delegate = connectionHttpsDelegateField.get(conn);
            HttpClient httpClient = (HttpClient)(connectionHttpField.get(delegate));
            // It goes from the HTTPS wrapper to its delegate, then to the delegate's HTTP client.
            return !httpClient.isCachedConnection();
        } catch (Exception e) {
            return false;
        }
    }

    public String getHostNameViaReflection() throws InternalError {
        try {
            // Instantiates the JDK-internal IPv4 address implementation to call its private
            // host-name method.
            Class inet4AddressImplFantomClass = Class.forName("java.net.Inet4AddressImpl");
            Method getLocalHostNameMethod = inet4AddressImplFantomClass.getDeclaredMethod("getLocalHostName");
            getLocalHostNameMethod.setAccessible(true);
            // The first no-argument constructor found is used.
            for (Constructor constructor : inet4AddressImplFantomClass.getDeclaredConstructors()) {
                if (constructor.getParameterCount() == 0) {
                    constructor.setAccessible(true);
                    Object fantomInet4AddresImpl = constructor.newInstance();
                    Object localHostName = getLocalHostNameMethod.invoke(fantomInet4AddresImpl);
                    if (localHostName instanceof String) {
                        return (String)localHostName;
                    } else {
                        // A non-String result becomes an InternalError naming the result's class.
                        throw new InternalError("internal error " + (localHostName == null ? null : localHostName.getClass()));
                    }
                }
            }
            // When no no-argument constructor exists, null is returned.
            return null; // unlikely, but acceptable
        } catch (ReflectiveOperationException | SecurityException e) {
            // Reflection and security failures are wrapped in InternalError.
            throw new InternalError(e);
        }
    }

}
