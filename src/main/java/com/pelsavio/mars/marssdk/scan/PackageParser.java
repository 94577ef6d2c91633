/*
 * Reads an installed package's metadata through the PackageManager and the APK file on disk, and
 * reduces it to fingerprint strings: upper-case hex SHA-1 values of signer public keys and a hex
 * digest of classes.dex. getPackageInfo is the single public entry point; it needs setContext to
 * have been called first, and it feeds the platform-reported signatures and the APK path into the
 * private helpers. The APK readers open the archive as a ZipFile when possible and otherwise fall
 * back to a sequential ZipInputStream, so each reader has two branches doing the same scan. Most
 * methods log and swallow their exceptions, returning null, empty strings or false instead of
 * throwing.
 */
package com.pelsavio.mars.marssdk.scan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class PackageParser {

    private static final String TAG = "PackageParser";
    /**
     * Lookup table for toHexString: index i (0..15) gives that hex digit's character, so output is
     * always upper case.
     */
    private static final byte [] HEX =
            "0123456789ABCDEF".getBytes();

    /**
     * Static and shared by all callers; it stays null until setContext runs, and getPackageInfo
     * returns null while it is null.
     */
    private static Context mContext;

    private static final String NAME = "Name: ";
    /**
     * Manifest line that opens the per-entry section for classes.dex; getDexDig skips lines until
     * one starts with it.
     */
    private static final String DEX_NAME = NAME + "classes.dex";
    /**
     * Group 1 is the algorithm and group 2 the base64 value: for "SHA-256-Digest: q1w2=" the
     * greedy \S* still has to stop before "-Digest: ", giving "SHA-256" and "q1w2=".
     */
    private static final Pattern DEX_DIG_PATTERN =
            Pattern.compile("(\\S*)-Digest: (\\S*)");
    /**
     * Fetched lazily from mContext on the first getPackageInfo call and then reused.
     */
    private static PackageManager mPm;

    /**
     * Sorts a List of java.security.cert.Certificate into proper
     * chain order, so the first certificate is signed by the second,
     * and so on.
     *
     * If the "chain" isn't a complete signing chain, null is returned.
     * Neither modifies nor destroys its input.
     *
     * Has a worst case running time of O(n^2).
     *
     * @param certificates a List of Certificate
     * @return a List of Certificate in signing order,
     *         or null if cert is not a chain
     */
    private static List<Certificate> SortCertChain(List<Certificate> certificates) {
        // Stays null if an exception occurs before it is assigned, so the catch path and the
        // success path both return through it.
        List<Certificate> out = null;
        try {
            // Null, empty and one-element inputs come back unchanged, with no signature check.
            if (certificates == null || certificates.size() <= 1) {
                return certificates;
            }
            // Works on a copy so removals never touch the caller's list.
            List<Certificate> in = new ArrayList<Certificate>(certificates);
            out = new ArrayList<Certificate>();

            // The first input certificate seeds the chain; the others are attached at either end
            // as they link to it.
            out.add(in.get(0));
            in.remove(0);

            int previous_size;
            // Each pass attaches at most one certificate and then restarts the scan with the new
            // head and tail; the loop ends after a pass that attaches nothing. Example: [A, Root,
            // B] with A issued by B and B by Root gives [A, B] after one pass and [A, B, Root]
            // after the next.
            do {
                X509Certificate head = (X509Certificate) out.get(0);
                X509Certificate tail = (X509Certificate) out.get(out.size() - 1);

                previous_size = in.size();
                for (int i = 0; i < in.size(); i++) {
                    X509Certificate c = (X509Certificate) in.get(i);
                    // c is the issuer of the current tail, so it goes after it, keeping the rule
                    // that each entry is signed by the next.
                    if (tail.getIssuerDN().equals(c.getSubjectDN())) {
                        out.add(c);
                    } else if (c.getIssuerDN().equals(head.getSubjectDN())) {
                        out.add(0, c);
                    } else {
                        continue;
                    }
                    // Removal inside the loop happens only right before break, so shifted indices
                    // are never reused in this pass.
                    in.remove(i);
                    break;
                }
            } while (previous_size != in.size());

            // Links were found by matching issuer and subject names only; this pass checks each
            // signature against the next certificate's key. Certificates that never linked to
            // either end are not in out and are not checked.
            for (int i = 0; i < out.size() - 1; i++) {
                if (!verifyCert(out.get(i), out.get(i + 1))) {
                    return null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            out = null;
        }

        return out;
    }

    /**
     * Probes whether java.util.zip.ZipFile can open the archive; callers use the answer to choose
     * between ZipFile random access and a sequential ZipInputStream. The file is closed again
     * before returning.
     */
    private static Boolean canLoadWithZipFile(File file) {
        Boolean bRet = true;
        ZipFile zipf = null;
        try {
            zipf = new ZipFile(file);
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            bRet = false;
            Log.e(TAG, "May be not a real apk file:" + file);
        } finally {
            try {
                if (zipf != null)
                    zipf.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception:", e);
            }
        }
        return bRet;
    }

    /**
     * Parses each Signature's bytes as one X.509 certificate, keeping the input order; a parse
     * failure for any one of them makes the whole result null.
     */
    private static Certificate[] getCertFromSig(Signature[] signatures) {
        if (signatures == null || signatures.length == 0) {
            return null;
        }

        Certificate[] ret;
        try {
            CertificateFactory cert_fact = CertificateFactory.getInstance("X.509");
            ret = new Certificate[signatures.length];
            int index = 0;
            for (Signature sig : signatures) {
                byte[] buffer = sig.toByteArray();
                ByteArrayInputStream is = new ByteArrayInputStream(buffer);
                ret[index++] = cert_fact.generateCertificate(is);
            }
        } catch (Exception e) {
            Log.e(TAG, "exception:", e);
            ret = null;
        }

        return ret;
    }

    /**
     * Returns the upper-case hex dex digest, taken from the manifest when it holds a SHA1 or
     * SHA-256 entry for classes.dex and otherwise computed as SHA-1 over classes.dex; null if an
     * exception escapes before the final assignment.
     */
    private static String getDexDig(File file) {
        String result = "";
        String digAlgo = null;
        String dexDig = null;
        boolean loadInZipFile = canLoadWithZipFile(file);

        if (file == null) {
            return null;
        }

        ZipInputStream zis = null;
        ZipFile zfile = null;
        LineNumberReader reader = null;
        try {
            ZipEntry entry = null;
            try {
                if (loadInZipFile) {
                    zfile = new ZipFile(file);
                } else {
                    zis = new ZipInputStream(new FileInputStream(file));
                }

                //Get the manifest from the apk
                if (!loadInZipFile) {
                    // ZipInputStream can only move forward, so entries are skipped until the
                    // manifest; the stream is then left positioned at that entry's data for the
                    // reader below.
                    while ((entry = zis.getNextEntry()) != null) {
                        if (entry.getName().equals("META-INF/MANIFEST.MF")) {
                            break;
                        }
                    }
                } else {
                    entry = zfile.getEntry("META-INF/MANIFEST.MF");
                }
                // With no manifest both strings stay empty, which forces the SHA-1 computation
                // over classes.dex further down.
                if (entry == null) {
                    digAlgo = "";
                    result = "";
                } else {
                    //Find dex digest by traversing the manifest
                    if (!loadInZipFile) {
                        // Reading from zis returns only the current entry's bytes, so the reader
                        // sees just the manifest.
                        reader = new LineNumberReader(new InputStreamReader(zis));
                    } else {
                        reader = new LineNumberReader(new InputStreamReader(zfile.getInputStream(entry)));
                    }
                    String line;
                    // Skips the main section and other entries' sections; if the classes.dex
                    // section is missing the reader hits the end here and the next loop reads
                    // nothing.
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith(DEX_NAME)) {
                            break;
                        }
                    }

                    digAlgo = "";
                    // Stops at the next "Name: " line, so lines of later sections are not matched
                    // here.
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith(NAME)) {
                            break;
                        }
                        Matcher matcher = DEX_DIG_PATTERN.matcher(line);
                        if (matcher == null || !matcher.find()) {
                            continue;
                        }
                        String algo = matcher.group(1);
                        digAlgo = algo;
                        String dig = matcher.group(2);
                        // Manifest lines wrap at a fixed width, so a long base64 value such as a
                        // SHA-512 digest can continue on the next line, which starts with a space;
                        // for any algorithm other than SHA1 and MD5 that next line is appended
                        // after trim unless it mentions Digest, and a blank separator line adds
                        // nothing.
                        if (algo != null && !algo.equalsIgnoreCase("SHA1") && !algo.equalsIgnoreCase("MD5")) {
                            String addition = reader.readLine();
                            if (addition != null && !addition.contains("Digest")) {
                                dig += addition.trim();
                            }
                        }
                        // Base64.decode throws on malformed input; the catch below then clears
                        // digAlgo so the dex is hashed directly.
                        byte[] b = Base64.decode(dig, Base64.DEFAULT);
                        if (b.length > 0) {
                            // Only the first digest line that decodes to some bytes is used; later
                            // algorithms in the same section are ignored.
                            result = toHexString(b);
                            break;
                        }
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, "Exception:", e);
                // An empty algorithm makes the condition below true, so the fallback computation
                // runs even if result was already set.
                digAlgo = "";
            }
            // In the streaming branch the manifest reader wraps zis, so closing it here ends that
            // stream before the dex pass reopens the file.
            if (zis != null) {
                zis.close();
            }

            //Calculate the dex SHA1 unless the manifest gives a SHA1 or SHA-256 digest
            if (result.length() == 0 || digAlgo.length() == 0 || !(digAlgo.equalsIgnoreCase("SHA1") ||
                    digAlgo.equalsIgnoreCase("SHA-256"))) {
                InputStream in = null;
                if (!loadInZipFile) {
                    if (zis != null) {
                        zis.close();
                        zis = null;
                    }
                    // A fresh stream is needed because the earlier one was closed and cannot
                    // rewind to classes.dex.
                    zis = new ZipInputStream(new FileInputStream(file));
                    while ((entry = zis.getNextEntry()) != null) {
                        if (entry.getName().equals("classes.dex")) {
                            in = zis;
                            break;
                        }
                    }
                } else {
                    if (zfile != null) {
                        entry = zfile.getEntry("classes.dex");
                        if (entry != null) {
                            in = zfile.getInputStream(entry);
                        }
                    }
                }
                if (in != null) {
                    // The entry is hashed in 2048-byte chunks so the whole dex never has to sit in
                    // memory; in both branches the read ends at the end of the classes.dex entry.
                    MessageDigest msgDigest = MessageDigest.getInstance("SHA1");
                    byte[] tmpBuf = new byte[2048];
                    int count;
                    while ((count = in.read(tmpBuf)) > 0) {
                        msgDigest.update(tmpBuf, 0, count);
                    }
                    tmpBuf = msgDigest.digest();
                    if (tmpBuf.length > 0) {
                        dexDig = toHexString(tmpBuf);
                    }
                }
            }
            // When the manifest digest was accepted, or classes.dex was not found, the
            // manifest-derived value, possibly empty, is returned instead.
            if (dexDig == null) {
                dexDig = result;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            Log.e(TAG, "not a real apk file:" + file);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception:", e);
                }
            }

            if (zfile != null) {
                try {
                    zfile.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception:", e);
                }
            }

            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception:", e);
                }
            }
        }
        return dexDig;
    }
    /**
     * Returns null when setContext has not been called or the package is not installed; if a later
     * step throws, the object filled so far is returned. The result is the unqualified PackageInfo
     * of this package, built from the platform's android.content.pm.PackageInfo.
     */
    public static PackageInfo getPackageInfo(String pkgName) {
        PackageInfo info = null;

        try {
            if (mContext == null)
                return info;
            if (mPm == null)
                mPm = mContext.getPackageManager();
            // GET_SIGNATURES fills pi.signatures, from which the public-key fingerprint below is
            // derived.
            android.content.pm.PackageInfo pi = mPm.getPackageInfo(pkgName,
                    PackageManager.GET_SIGNATURES);
            info = new PackageInfo();
            info.setPkgName(pi.packageName);
            info.setAppLabel(pi.applicationInfo.loadLabel(mPm).toString());
            info.setVersionCode(pi.versionCode);
            // sourceDir is the installed APK path; the size, dex digest and signing-scheme checks
            // all read this file.
            File apkFile = new File(pi.applicationInfo.sourceDir);
            info.setPubkeySha1(getPubkeySha1FromFile(apkFile, pi.signatures));
            info.setDexSha1(getDexDig(apkFile));
            info.setSize((int)apkFile.length());
            info.setPkgInstaller(mPm.getInstallerPackageName(pi.packageName));
            boolean isV2Apk = ApkSignatureSchemeV2.hasSignature(pi.applicationInfo.sourceDir);
            info.setV2Sign(isV2Apk);
            // V1 here means only that a META-INF signature block file is present; no signature in
            // it is verified.
            boolean isV1Apk = hasV1Sign(apkFile);
            info.setV1Sign(isV1Apk);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "exception:", e);
        } catch (Exception e) {
            Log.e(TAG, "Runtime issue:", e);
        }
        return info;
    }

    /**
     * One certificate gives a single 40-character hex SHA-1 of its encoded public key; several
     * give the run-grouped string built by getPubkeyString. Null when no certificate could be
     * parsed.
     */
    private static String getPubkeySha1(Signature[] signatures) {
        String pubkeySha1 = null;
        Certificate[] certificates = getCertFromSig(signatures);
        if (certificates != null && certificates.length != 0) {
            pubkeySha1 = getPubkeyString(certificates);
        }
        return pubkeySha1;
    }

    /**
     * Starts from the fingerprint of the platform-reported signatures and, when that string holds
     * only single-key entries, tries to replace it with full certificate chains read from the
     * APK's signature block files. Example: one signer whose block carries leaf, intermediate and
     * root turns "LEAFSHA1" into "LEAFSHA1,INTSHA1,ROOTSHA1". A mismatch returns the starting
     * value unchanged.
     */
    private static String getPubkeySha1FromFile(File file, Signature[] signatures) {
        String pubkeySha1 = getPubkeySha1(signatures);
        boolean loadInZipFile = canLoadWithZipFile(file);
        ZipFile zfile = null;
        ZipInputStream zis = null;
        try {
            // A comma means getPubkeyString already found a chain among the platform certificates,
            // so no APK lookup is done.
            if (pubkeySha1.contains(",") || pubkeySha1.length() == 0) {
                return pubkeySha1;
            }
            // The signatures are parsed again into a mutable list so matched certificates can be
            // removed below.
            CertificateFactory cert_fact = CertificateFactory.getInstance("X.509");
            List<Certificate> platformCertificates = new ArrayList<Certificate>();
            for (Signature sig : signatures) {
                byte[] buffer = sig.toByteArray();
                ByteArrayInputStream is = new ByteArrayInputStream(buffer);
                Certificate cert = cert_fact.generateCertificate(is);
                platformCertificates.add(cert);
            }
            // Each ';'-separated part is one chain or standalone key; their count is compared with
            // the number of signature block files.
            String[] multiChainArray = pubkeySha1.split(";");

            List<ZipEntry> entry_vector = new ArrayList<ZipEntry>();
            ZipEntry entry = null;

            if (loadInZipFile) {
                zfile = new ZipFile(file);
                Enumeration enu = zfile.entries();

                while (enu.hasMoreElements()) {
                    entry = (ZipEntry) enu.nextElement();

                    String name = entry.getName();
                    // either a .RSA, .DSA, or .EC file (for elliptic curve)
                    if ((name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC")) &&
                            name.startsWith("META-INF/")) {
                        entry_vector.add(entry);
                    }
                }
            } else {
                // The streaming branch can only collect entries in this pass; the block files are
                // read in a second pass below.
                zis = new ZipInputStream(new FileInputStream(file));
                while ((entry = zis.getNextEntry()) != null) {
                    String name = entry.getName();
                    // either a .RSA, .DSA, or .EC file (for elliptic curve)
                    if ((name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC")) &&
                            name.startsWith("META-INF/")) {
                        entry_vector.add(entry);
                    }
                }
                zis.close();
                zis = null;
            }

            //find match
            String matchedPubkeySha1 = "";
            // Chains are rebuilt only when there is exactly one signature block file per part of
            // the starting string.
            if (multiChainArray.length == entry_vector.size()) {
                List<CertPath> platformCertPathList = new ArrayList<CertPath>();
                if (loadInZipFile) {
                    for (ZipEntry zipentry : entry_vector) {
                        // Each block file is a PKCS#7 structure whose embedded certificates form
                        // the CertPath.
                        platformCertPathList.add(cert_fact.generateCertPath(
                                new BufferedInputStream(zfile.getInputStream(zipentry)), "PKCS7"));
                    }
                } else {
                    if (zis != null) {
                        zis.close();
                        zis = null;
                    }

                    // ZipInputStream cannot seek back to the listed entries, so the archive is
                    // reopened and each block is parsed straight from the stream while it is
                    // positioned on that entry.
                    zis = new ZipInputStream(new FileInputStream(file));
                    while ((entry = zis.getNextEntry()) != null) {
                        String name = entry.getName();

                        // either a .RSA, .DSA, or .EC file (for elliptic curve)
                        if ((name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC")) &&
                                name.startsWith("META-INF/")) {
                            platformCertPathList.add(cert_fact.generateCertPath(
                                    new BufferedInputStream(zis), "PKCS7"));
                        }
                    }
                }

                for (CertPath certPath : platformCertPathList) {
                    // Sorting puts the chain in signing order, so index 0 is the certificate
                    // signed by the next one and is the one compared with the platform
                    // certificates.
                    List<Certificate> certificates = SortCertChain((List<Certificate>) certPath.getCertificates());
                    if (certificates == null || certificates.size() == 0) {
                        // Stops matching; the size check after the loop then decides which string
                        // is returned.
                        break;
                    }
                    //Find matched certChain
                    boolean match = false;
                    for (int idx = 0; idx < platformCertificates.size(); idx++) {
                        if (platformCertificates.get(idx).equals(certificates.get(0))) {
                            match = true;
                            //remove matched cert so each chain consumes one signature
                            platformCertificates.remove(idx);
                            break;
                        }
                    }
                    // A chain whose first certificate is not among the remaining platform
                    // certificates discards all APK-derived results.
                    if (!match) {
                        return pubkeySha1;
                    }

                    Certificate[] tmpCertArray = new Certificate[certificates.size()];
                    certificates.toArray(tmpCertArray);
                    // Unlike getPubkeyString, these parts are joined in block-file order and not
                    // sorted.
                    if (matchedPubkeySha1.length() == 0) {
                        matchedPubkeySha1 = getPubkeyString(tmpCertArray);
                    } else {
                        matchedPubkeySha1 += ";" + getPubkeyString(tmpCertArray);
                    }
                }
                // Use the chains from the apk only when every signature certificate was matched
                if (platformCertificates.size() == 0) {
                    return matchedPubkeySha1;
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "Exception:", e);
        } finally {
            if (zfile != null) {
                try {
                    zfile.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception:", e);
                }
            }
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception:", e);
                }
            }
        }

        // Reached after exceptions, mismatched counts or leftover unmatched certificates.
        return pubkeySha1;
    }

    /**
     * Joins one hex SHA-1 per encoded key with commas, in list order; an empty list gives an empty
     * string.
     */
    private static String getPubkeySha1List(List<byte[]> pubkeyVector) {
        StringBuilder sb = null;
        try {
            sb = new StringBuilder();
            for (int index = 0; index < pubkeyVector.size(); index++) {
                byte[] buffer = pubkeyVector.get(index);
                sb.append(getSha1(buffer));
                if (index != pubkeyVector.size() - 1) {
                    sb.append(",");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Retrieve public key sha1 list failed", e);
        }
        return (sb != null) ? sb.toString() : null;
    }

    /**
     * Splits the array into runs where each certificate verifies against the next one's key,
     * hashes each run's keys into a comma list, drops duplicate runs, sorts them and joins them
     * with ';'. Example: [A, B, C] with A signed by B and C unrelated gives runs "a,b" and "c",
     * where a, b and c are key hashes, ordered by each run's first hash.
     */
    private static String getPubkeyString(Certificate[] certificates) {
        StringBuilder sb = null;
        try {
            sb = new StringBuilder();
            if (certificates == null || certificates.length == 0) {
                return null;
            }
            if (certificates.length == 1) {
                byte[] buffer = certificates[0].getPublicKey().getEncoded();
                return getSha1(buffer);
            }

            List<byte[]> chainPubkeyVector = new ArrayList<byte[]>();
            List<String> chainVector = new ArrayList<String>();

            // The first certificate always starts the first run.
            chainPubkeyVector.add(certificates[0].getPublicKey().getEncoded());

            for (int index = 0; index < certificates.length - 1; index++) {
                if (verifyCert(certificates[index], certificates[index + 1])) {
                    //In certification chain case
                    if (!certificates[index].equals(certificates[index + 1]))
                        chainPubkeyVector.add(certificates[index + 1].getPublicKey().getEncoded());
                } else {
                    // The link is broken, so the current run is closed and the next certificate
                    // starts a new one; equal run strings are kept once.
                    String pubkeySha1List = getPubkeySha1List(chainPubkeyVector);
                    if (!chainVector.contains(pubkeySha1List))
                        chainVector.add(pubkeySha1List);
                    chainPubkeyVector.clear();
                    chainPubkeyVector.add(certificates[index + 1].getPublicKey().getEncoded());
                }
            }
            // Closes the last run, which the loop never closes itself.
            if (chainPubkeyVector.size() > 0) {
                String pubkeySha1List = getPubkeySha1List(chainPubkeyVector);
                if (!chainVector.contains(pubkeySha1List)) {
                    chainVector.add(pubkeySha1List);
                }
            }

            String[] chainArray = new String[chainVector.size()];
            chainVector.toArray(chainArray);
            if (chainArray.length > 1) {
                // Runs are ordered by their first hash only, so signers listed in a different
                // order give the same string when those hashes differ; runs with equal first
                // hashes keep their relative order because the object sort is stable.
                Arrays.sort(chainArray, new Comparator<String>() {
                    public int compare(String a, String b) {
                        String tmp_a = a, tmp_b = b;
                        if (a.contains(",")) {
                            tmp_a = a.split(",")[0];
                        }
                        if (b.contains(",")) {
                            tmp_b = b.split(",")[0];
                        }
                        return tmp_a.compareTo(tmp_b);
                    }
                });
            }

            for (int index = 0; index < chainArray.length; index++) {
                sb.append(chainArray[index]);
                if (index != chainArray.length - 1) {
                    sb.append(";");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Retrieve public key string failed", e);
        }
        return (sb != null) ? sb.toString() : null;
    }

    /**
     * Returns the 40-character upper-case hex SHA-1 of buffer, or null if hashing fails.
     */
    private static String getSha1(byte[] buffer) {
        String sha1 = null;
        try {
            MessageDigest descriptor = MessageDigest.getInstance("SHA1");
            descriptor.update(buffer);
            sha1 = toHexString(descriptor.digest());
        } catch (Exception e) {
            Log.e(TAG, "exception:", e);
        }
        return sha1;
    }

    /**
     * True when any entry under META-INF/ ends in .RSA, .DSA or .EC; the scan stops at the first
     * one.
     */
    private static boolean hasV1Sign(File file) {
        boolean isV1 = false;
        ZipInputStream zis = null;
        ZipFile zipf = null;
        try {
            boolean isZipFile = canLoadWithZipFile(file);
            if (isZipFile) {
                zipf = new ZipFile(file);
                Enumeration<? extends ZipEntry> entries = zipf.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String fname = entry.getName();
                    if ((fname.endsWith(".RSA") || fname.endsWith(".DSA") ||
                            fname.endsWith(".EC")) && fname.startsWith("META-INF/")) {
                        isV1 = true;
                        break;
                    }
                }
            } else {
                zis = new ZipInputStream(new FileInputStream(file));
                ZipEntry ze = null;
                while ((ze = zis.getNextEntry()) != null) {
                    String fname = ze.getName();
                    if ((fname.endsWith(".RSA") || fname.endsWith(".DSA") ||
                            fname.endsWith(".EC")) && fname.startsWith("META-INF/")) {
                        isV1 = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        } finally {
            if (zipf != null) {
                try {
                    zipf.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception:", e);
                }
            }

            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception:", e);
                }
            }
        }

        return isV1;
    }

    /**
     * Must run before getPackageInfo; the context is held statically and shared by every caller.
     */
    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * Each byte becomes two characters, high nibble first. Example: (byte)0xA7 is -89; -89 >> 4 is
     * -6, and & 0x0f turns that into 10, giving 'A'; -89 & 0x0f is 7, so the pair is "A7". The
     * mask keeps negative bytes within the table's range.
     */
    private static String toHexString(byte[] b) {
        byte[] buff = null;
        try {
            buff = new byte[2 * b.length];
            for (int i = 0; i < b.length; i++) {
                buff[2 * i] = HEX[(b[i] >> 4) & 0x0f];
                buff[2 * i + 1] = HEX[b[i] & 0x0f];
            }
        } catch (Exception e) {
            Log.e(TAG, "convert to hex string failed:", e);
        }
        return (buff != null) ? new String(buff) : null;
    }

    /**
     * Returns true only when subject's signature verifies with the public key of the second
     * certificate; any verification or provider exception is logged and gives false.
     */
    private static boolean verifyCert(Certificate subject, Certificate pubKey) {
        if (subject == null || pubKey == null) {
            return false;
        }

        boolean result = false;
        PublicKey key = pubKey.getPublicKey();
        try {
            subject.verify(key);
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "exception:", e);
        }
        return result;
    }
}
