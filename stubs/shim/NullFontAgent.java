/*
 * Shim for MicroEmulator's lcdui, loaded as a Java agent (-javaagent with the GetWBT jar): MIDP 2.0
 * lets ChoiceGroup.setFont take null for the default font, where MicroEmulator's ChoiceItem throws
 * NullPointerException; this makes a null font leave the item's font as it is.
 */
package shim;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class NullFontAgent implements ClassFileTransformer {

    public static void premain(String arguments, Instrumentation instrumentation) {
        instrumentation.addTransformer(new NullFontAgent());
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
            ProtectionDomain domain, byte[] bytes) {
        if (!"javax/microedition/lcdui/ChoiceGroup$ChoiceItem".equals(className)) {
            return null;
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(bytes).accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                    String[] exceptions) {
                MethodVisitor method = super.visitMethod(access, name, desc, signature, exceptions);
                if (!name.equals("setFont")) {
                    return method;
                }
                return new MethodAdapter(method) {
                    public void visitCode() {
                        super.visitCode();
                        // if (font == null) return;
                        Label given = new Label();
                        mv.visitVarInsn(Opcodes.ALOAD, 1);
                        mv.visitJumpInsn(Opcodes.IFNONNULL, given);
                        mv.visitInsn(Opcodes.RETURN);
                        mv.visitLabel(given);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
