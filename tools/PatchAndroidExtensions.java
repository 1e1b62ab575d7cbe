/*
 * Copies every entry of the input jar to the output jar in order, rewriting only entries named
 * .class. Each class is read once and passed through a remapping visitor and then through a
 * call-dropping visitor into a writer, and the writer's bytes replace the original. All other
 * entries are copied byte for byte.
 */
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Makes the kotlin-android-extensions compiler plugin (built for Gradle's shaded compiler) load in
 * kotlin-maven-plugin's unshaded compiler: relocates org.jetbrains.kotlin.com.intellij to com.intellij and
 * drops the plugin's call of reportRemovedError(CompilerConfiguration).
 * Usage: java -cp asm.jar:asm-commons.jar PatchAndroidExtensions.java in.jar out.jar
 */
public class PatchAndroidExtensions {
    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Strips only the leading package, so
                // org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes
                // com/intellij/psi/PsiElement, and any other name is returned unchanged.
                return name.startsWith("org/jetbrains/kotlin/com/intellij/")
                        ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Reads only up to the end of the current entry, leaving the stream ready for
                // getNextEntry.
                byte[] data = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassReader reader = new ClassReader(data);
                    // With flags 0 the writer keeps the reader's max stack and frames instead of
                    // recomputing them.
                    ClassWriter writer = new ClassWriter(0);
                    ClassVisitor dropper = new ClassVisitor(Opcodes.ASM9, writer) {
                        @Override
                        public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                            return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, sig, exc)) {
                                @Override
                                public void visitMethodInsn(int op, String owner, String mName, String mDesc, boolean itf) {
                                    if (mName.equals("reportRemovedError") && owner.endsWith("AndroidComponentRegistrar$Companion")) {
                                        // POP2 discards the two stack slots the call would have
                                        // consumed, the Companion receiver and its single
                                        // argument.
                                        super.visitInsn(Opcodes.POP2);
                                    } else {
                                        super.visitMethodInsn(op, owner, mName, mDesc, itf);
                                    }
                                }
                            };
                        }
                    };
                    // Remapping runs before the dropper, so the owner it checks already carries
                    // the relocated name.
                    reader.accept(new ClassRemapper(dropper, remapper), 0);
                    data = writer.toByteArray();
                }
                // Only the name is carried over, so the entry is written with the stream's default
                // settings.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
            }
        }
    }
}
