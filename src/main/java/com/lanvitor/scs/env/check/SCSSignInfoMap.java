/*
 * Holds fixed allow-lists of signing-certificate MD5 digests and package names, filled by static
 * initializers when the class first loads, and answers the membership checks that
 * SCSBreakJailCheck.init makes.
 */
package com.lanvitor.scs.env.check;

import java.util.HashSet;
import java.util.Set;

public class SCSSignInfoMap {

    /**
     * Digests are stored as uppercase hex, so lookups must uppercase their input first.
     */
    public static Set<String> signatureSet = new HashSet<>();
    static {
        signatureSet.add("A0B2635E216DFA4BDED19540F3123D5B");
        signatureSet.add("5CCD746668A8F24A33B873FC27E6CD54");
        signatureSet.add("7BA3022169C922DB36AFDF148726E4BE");
        signatureSet.add("7F5DCF9AE307EBE2E1DA983917DBF4CF");
        signatureSet.add("785D24142459042444B1041AE3023739");
        signatureSet.add("AB5632B856D46177F1FD499FC6B1F741");
        signatureSet.add("94D539C6778CDB517B75D7CF8D5E4ED2");
        signatureSet.add("39C459148A40FA8EA460F01400AEF511");
    }

    public static Set<String> packageNameSet = new HashSet<>();
    static {
        packageNameSet.add("com.lanvitor.fengche");
        packageNameSet.add("com.lanvitor.apps.destiny");
        packageNameSet.add("com.lanvitor.apps.brace");
        packageNameSet.add("com.lanvitor.jupiter");
        packageNameSet.add("com.lanvitor.mercury");
        packageNameSet.add("com.lanvitor.mars");
        packageNameSet.add("com.lanvitor.singleunit");
        packageNameSet.add("com.lanvitor.apps.mercury.inhouse");
        packageNameSet.add("com.lanvitor.apps.jupiter.inhouse");
        packageNameSet.add("com.lanvitor.apps.rhino");
    }

    /**
     * A null digest, which getSignatureMd5 returns on failure, is illegal; otherwise the lowercase
     * output of md5Hex is uppercased so that it can match.
     */
    public static boolean isSignLegal(String signMD5) {
        if(signMD5 == null) {
            return false;
        }
        return signatureSet.contains(signMD5.toUpperCase());
    }

    /**
     * Exact, case-sensitive match; a null name is not found in the HashSet and counts as illegal.
     */
    public static boolean isPkgLegal(String pkg) {
        return packageNameSet.contains(pkg);
    }
}
