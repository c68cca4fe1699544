/*
 * Host stand-in: the vendor ROM's framework methods that the platform's classes (and so
 * Robolectric's) do not have: UserManager.getDoubleAppUserId() and isDoubleAppUserExist(), and
 * ApplicationPackageManager.getVHiddenApplicaiton(String) and (String, int). A shadow cannot add a
 * method, so this Java agent (-javaagent, set by the build for the tests and the app's start) adds
 * each one to its class as the class loads. The added method hands on to the static method of the
 * same name below, with the object first, which answers from the device's state: the owner's
 * clone profile among the users, and the platform's hidden-app setting.
 */
package host;

import android.app.ApplicationPackageManager;
import android.content.pm.UserInfo;
import android.os.UserHandle;
import android.os.UserManager;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Map;

public final class VendorMethodsAgent implements ClassFileTransformer {
    /** The methods each class gets: name and descriptor. */
    private static final Map<String, String[][]> METHODS = Map.of(
            "android/os/UserManager", new String[][] {
                    {"getDoubleAppUserId", "()I"}, {"isDoubleAppUserExist", "()Z"}},
            "android/app/ApplicationPackageManager", new String[][] {
                    {"getVHiddenApplicaiton", "(Ljava/lang/String;)I"},
                    {"getVHiddenApplicaiton", "(Ljava/lang/String;I)I"}});

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new VendorMethodsAgent());
    }

    /** The clone profile's id, or -10000 (UserHandle.USER_NULL) when there is none. */
    public static int getDoubleAppUserId(UserManager userManager) {
        for (UserInfo user : userManager.getUsers()) {
            if (user.isCloneProfile()) {
                return user.id;
            }
        }
        return UserHandle.USER_NULL;
    }

    public static boolean isDoubleAppUserExist(UserManager userManager) {
        return getDoubleAppUserId(userManager) != UserHandle.USER_NULL;
    }

    /** 0 when the hidden-app setting hides the package for the current user, else 1. */
    public static int getVHiddenApplicaiton(ApplicationPackageManager packageManager, String packageName) {
        return getVHiddenApplicaiton(packageManager, packageName, UserHandle.myUserId());
    }

    /** 0 when the hidden-app setting hides the package for the user, else 1. */
    public static int getVHiddenApplicaiton(ApplicationPackageManager packageManager, String packageName,
            int userId) {
        return packageManager.getApplicationHiddenSettingAsUser(packageName, UserHandle.of(userId)) ? 0 : 1;
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
            byte[] bytes) {
        String[][] methods = METHODS.get(name);
        if (methods == null) {
            return null;
        }
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitEnd() {
                for (String[] method : methods) {
                    delegate(method[0], method[1]);
                }
                super.visitEnd();
            }

            /** ALOAD 0, each argument, INVOKESTATIC the method here, return its value. */
            private void delegate(String method, String descriptor) {
                MethodVisitor code = cv.visitMethod(Opcodes.ACC_PUBLIC, method, descriptor, null, null);
                code.visitCode();
                code.visitVarInsn(Opcodes.ALOAD, 0);
                int slots = 1;
                for (Type argument : Type.getArgumentTypes(descriptor)) {
                    code.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slots);
                    slots += argument.getSize();
                }
                code.visitMethodInsn(Opcodes.INVOKESTATIC, "host/VendorMethodsAgent", method,
                        "(L" + name + ";" + descriptor.substring(1), false);
                code.visitInsn(Type.getReturnType(descriptor).getOpcode(Opcodes.IRETURN));
                code.visitMaxs(slots, slots);
                code.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }
}
