// Minimal "jetifier" for old support-library AARs (no Gradle here): rewrites class references
// android.support.* -> androidx.* in a classes.jar, using the ASM copy inside JDK 17 (jdk.internal.org.objectweb.asm).
// usage: java --add-exports java.base/jdk.internal.org.objectweb.asm=ALL-UNNAMED \
//             --add-exports java.base/jdk.internal.org.objectweb.asm.commons=ALL-UNNAMED tools/Jetify.java in.jar out.jar
// Only the classes listed in MAP are handled (outer class + its nested classes); extend MAP when a new AAR needs more.
// With --downlevel first (java ... tools/Jetify.java --downlevel in.jar out.jar) it instead lowers the class-file version of
// classes compiled for a newer Java (e.g. 65 = Java 21) to 61 (Java 17). Only valid when the classes use no newer-Java
// bytecode feature or API (check with javap first: no SwitchBootstraps, no Java 21 methods).
import java.io.*;
import java.util.*;
import java.util.zip.*;
import jdk.internal.org.objectweb.asm.*;
import jdk.internal.org.objectweb.asm.commons.*;

public class Jetify {
    /**
     * Each row maps an old prefix to a new one: a row ending in "/" renames a whole package tree,
     * any other row renames one class and its nested classes. The first matching row wins.
     */
    static final String[][] MAP = {
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"},
        {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
        {"android/support/v4/app/ActivityCompat", "androidx/core/app/ActivityCompat"},
        {"android/support/annotation/", "androidx/annotation/"},
    };

    public static void main(String[] args) throws IOException {
        // The flag is only recognised as the first argument, and args is not length-checked, so
        // missing paths throw rather than print usage.
        if (args[0].equals("--downlevel")) { downlevel(args[1], args[2]); return; }
        Set<String> unmapped = new TreeSet<>();
        Remapper r = new Remapper() {
            // ClassRemapper calls this for every internal class name it meets, so renaming here
            // covers superclasses, field types, descriptors and signatures.
            @Override public String map(String name) {
                for (String[] m : MAP) {
                    // The "$" suffix stops a longer name from matching a shorter class. For
                    // example, "android/support/v4/view/ViewPager$SavedState" becomes
                    // "androidx/viewpager/widget/ViewPager$SavedState", while
                    // "android/support/v4/view/ViewPagerX" is left alone.
                    if (name.equals(m[0]) || name.startsWith(m[0].endsWith("/") ? m[0] : m[0] + "$"))
                        return m[1] + name.substring(m[0].length());
                }
                // The TreeSet keeps each leftover name once and sorted, for the report at the end.
                if (name.startsWith("android/support/")) unmapped.add(name);
                return name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            // Every entry is copied in input order, with resources passed through byte for byte,
            // and only the entry name is carried over to the new ZipEntry.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassReader cr = new ClassReader(b);
                    // Flags 0 keep the existing max-stack values and stack-map frames instead of
                    // recomputing them. This is enough because only names change.
                    ClassWriter cw = new ClassWriter(0);
                    cr.accept(new ClassRemapper(cw, r), 0);
                    b = cw.toByteArray();
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(b);
                out.closeEntry();
            }
        }
        // The output jar is fully written before this check, so a failing run still leaves a
        // partly mapped jar behind.
        if (!unmapped.isEmpty()) {
            System.err.println("Jetify: " + args[0] + " still references " + unmapped);
            System.exit(1);
        }
    }

    static void downlevel(String inJar, String outJar) throws IOException {
        int changed = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(inJar));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outJar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                // Bytes 6 and 7 hold the big-endian major version. For example, 0x00 0x41 reads as
                // 65, which is above 61, so it is rewritten. The minor version in bytes 4 and 5 is
                // untouched, and META-INF entries are skipped.
                if (e.getName().endsWith(".class") && !e.getName().startsWith("META-INF/")
                        && (((b[6] & 0xff) << 8) | (b[7] & 0xff)) > 61) {
                    b[6] = 0; b[7] = 61; changed++;
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(b);
                out.closeEntry();
            }
        }
        System.err.println("Jetify --downlevel: " + changed + " classes of " + inJar + " set to class-file version 61 (Java 17)");
    }
}
