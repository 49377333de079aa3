/*
 * Switches USB mass storage on or off and reads the cable state through the platform's hidden
 * mount service, reached only by reflection. A static initializer picks a setup by
 * Build.VERSION.SDK_INT; that setup fills the shared static fields (stub class name, method names,
 * service proxy, Method objects), and the public calls then just invoke the stored Methods. If the
 * service cannot be found, each setup tries the other API layout once, guarded by
 * isAlternativeInit. The reflection helpers catch their lookup and invocation exceptions and
 * return null, so a failed setup makes mount and unMount do nothing and isUsbMassStorageConnected
 * return false, which isAvailable reports.
 */
package at.talterio.powerwidget.free.mount;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MountUsbManager {

    private static final String TAG = "MountUsbManager";

    /**
     * Loaded with Class.forName; its static getService looks up the binder registered under
     * "mount".
     */
    private static String serviceManagerClassName = "android.os.ServiceManager";
    private static String mountServiceStubClass;

    private static Object mountService;
    private static Method setUsbMassStorageEnabledMethod;
    private static String setUsbMassStorageEnabledMethodName;
    private static Method isUsbMassStorageConnectedMethod;
    private static String isUsbMassStorageConnectedMethodName;

    /**
     * Set before the fallback setup runs, so the two setups cannot call each other more than once.
     */
    private static boolean isAlternativeInit = false;

    static {
        // Runs once at class load, so every public method sees the fields either resolved or left
        // null.
        initCompatibility();
    }

    private static void initCompatibility() {

        // API 8 and above use the android.os.storage stub and the Usb-named methods; older levels
        // use the android.os stub and the MassStorage names.
        if (Build.VERSION.SDK_INT >= 8) {
            setupSdk8();
        } else {
            setupSdk3_7();
        }

    }

    /**
     * Enables USB mass storage.
     */
    public static void mount() {
        mount(true);
    }

    /**
     * For a model matching an entry of MOTOROLA_MODELS ignoring case, such as "droidx", this first
     * broadcasts MODE_CHARGE; mass storage is then disabled in every case, including a null ctx or
     * model.
     */
    public static void unMount(Context ctx, String deviceModel) {

        if (deviceModel != null && ctx != null) {
            for (String model : DroidXConstants.MOTOROLA_MODELS) {
                if (deviceModel.equalsIgnoreCase(model)) {
                    UsbModeSwitcher.setUsbModeOnDroidX(ctx, DroidXConstants.MODE_CHARGE);
                    break;
                }
            }
        }

        mount(false);
    }

    /**
     * Disables USB mass storage.
     */
    public static void unMount() {
        mount(false);
    }

    /**
     * Returns whether the Android system has detected that the USB cable is
     * inserted or not.
     *
     * @return True if the USB cable is inserted, otherwise false
     */
    public static boolean isUsbMassStorageConnected() {
        // invoke returns null when the call fails, which counts as no cable.
        return Boolean.TRUE.equals(invoke(isUsbMassStorageConnectedMethod, mountService, new Object[0]));
    }

    /**
     * Returns whether the MountService was successfully loaded or not. If this
     * returns false, no USB features will work.
     *
     * @return True if the MountService was successfully loaded, otherwise
     * false
     */
    public static boolean isAvailable() {
        return mountService != null;
    }

    public static void showSelectUsbMode(Context context) {
        Intent i = new Intent();
        // An explicit component in the Settings package; the catch around startActivity keeps
        // devices without this activity from crashing the caller.
        i.setClassName("com.android.settings", "com.android.settings.AskUSBMode");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (Exception x) {
            Log.e(TAG, "showSelectUsbMode only works on Samsung Galaxy models");
        }
    }

    private static String[] getMountServiceMethodNames() {
        Method[] methods = mountService.getClass().getMethods();
        String[] names = new String[methods.length];
        for (int i = 0; i < methods.length; i++) {
            names[i] = methods[i].getName();
        }
        return names;
    }

    private static void mount(boolean mount) {
        // If setUsbMassStorageEnabledMethod is null, invoke does nothing.
        invoke(setUsbMassStorageEnabledMethod, mountService, new Object[]{mount});
    }

    /**
     * Two reflective steps: ServiceManager.getService("mount") returns the binder, then the stub's
     * static asInterface wraps it in a proxy. A missing class, method or binder flows on as null
     * through getMethodFromClass and invoke, so the result is null rather than an exception.
     */
    private static Object getMountService() {
        Object mountService;
        Class<?> classServiceManager = getClassForName(serviceManagerClassName);
        Method getServiceMethod = getMethodFromClass(classServiceManager, "getService",
                new Class[]{String.class});

        // getService is static, so Method.invoke ignores the Class passed as receiver; the same
        // holds for asInterface below.
        Object iBinder = invoke(getServiceMethod, classServiceManager, new Object[]{"mount"});
        Class<?> mountServiceStub = getClassForName(mountServiceStubClass);
        Method asInterfaceMethod = getMethodFromClass(mountServiceStub, "asInterface",
                new Class[]{IBinder.class});
        mountService = invoke(asInterfaceMethod, mountServiceStub, new Object[]{iBinder});

        return mountService;
    }

    private static Method getUsbMassStorageConnectedMethod(Object mountService) {
        Method usbMassStorageConnectedMethod = null;
        if (mountService != null) {
            // Looked up on the proxy's runtime class with no parameters; the name depends on which
            // setup last ran.
            usbMassStorageConnectedMethod = getMethodFromClass(mountService.getClass(), isUsbMassStorageConnectedMethodName, new Class[0]);
        }
        if (usbMassStorageConnectedMethod == null)
            Log.e(TAG, "getMassStorageConnectedMethod is null");
        return usbMassStorageConnectedMethod;
    }

    private static Method getUsbMassStorageEnabledMethod(Object mountService) {
        Method usbMassStorageEnabledMethod = null;
        if (mountService != null) {
            // Takes one primitive boolean, which matches the Boolean autoboxed by mount(boolean).
            usbMassStorageEnabledMethod = getMethodFromClass(mountService.getClass(),
                    setUsbMassStorageEnabledMethodName, new Class[]{boolean.class});
        }

        if (usbMassStorageEnabledMethod == null)
            Log.d(TAG, "setMassStorageEnabledMethod is null");

        return usbMassStorageEnabledMethod;
    }

    /**
     * Reflection failures are swallowed and reported as a null return value; a null Method also
     * gives null.
     */
    private static Object invoke(Method methodObj, Object classInstance, Object[] params) {
        Object returnValue = null;
        try {
            if (methodObj != null)
                returnValue = methodObj.invoke(classInstance, params);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    private static Class<?> getClassForName(String className) {
        Class<?> theClass = null;
        try {
            theClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (theClass == null)
            Log.d(TAG, "class by name not found: " + className);
        return theClass;
    }

    /**
     * Only public methods are found, since Class.getMethod is used; a null class finds none.
     */
    private static Method getMethodFromClass(Class<?> theClass, String methodName,
                                             Class<?>[] argumentsClasses) {
        Method theMethod = null;
        try {
            if (theClass != null)
                theMethod = theClass.getMethod(methodName, argumentsClasses);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        if (theMethod == null)
            Log.d(TAG, "method not found: " + methodName);

        return theMethod;
    }

    /**
     * initialization for android sdk api 3 to 7
     */
    private static void setupSdk3_7() {
        // Static fields are overwritten here, so whichever setup ran last decides the names used
        // by the method lookups that follow.
        mountServiceStubClass = "android.os.IMountService$Stub";
        setUsbMassStorageEnabledMethodName = "setMassStorageEnabled";
        isUsbMassStorageConnectedMethodName = "getMassStorageConnected";

        mountService = getMountService();

        if (mountService == null) {
            Log.e(TAG, "mountService could not be loaded");

            // On fallback, setupSdk8 replaces the names and mountService and resolves its own
            // methods; the lookups below then repeat with those same names and service.
            if (!isAlternativeInit) {
                isAlternativeInit = true;
                Log.d(TAG, "try alternative 8");
                setupSdk8();
            }
        }

        // Runs whether or not the fallback happened; with a null mountService both lookups return
        // null and only log.
        setUsbMassStorageEnabledMethod = getUsbMassStorageEnabledMethod(mountService);
        if (setUsbMassStorageEnabledMethod == null)
            Log.e(TAG, "setUsbMassStorageEnabledMethod could not be loaded");

        isUsbMassStorageConnectedMethod = getUsbMassStorageConnectedMethod(mountService);
        if (isUsbMassStorageConnectedMethod == null)
            Log.e(TAG, "isUsbMassStorageConnectedMethod could not be loaded");

    }

    /**
     * initialization for android sdk api >= 8
     */

    private static void setupSdk8() {

        // Service and method names for API 8 and above, written before getMountService reads
        // mountServiceStubClass.
        mountServiceStubClass = "android.os.storage.IMountService$Stub";
        isUsbMassStorageConnectedMethodName = "isUsbMassStorageConnected";
        setUsbMassStorageEnabledMethodName = "setUsbMassStorageEnabled";
        mountService = getMountService();

        if (mountService == null) {
            Log.e(TAG, "mountService could not be loaded");
            // On fallback, setupSdk3_7 takes over the names and service, so the lookups below use
            // its layout.
            if (!isAlternativeInit) {
                Log.d(TAG, "try alternative 3_7");
                isAlternativeInit = true;
                setupSdk3_7();
            }
        }

        setUsbMassStorageEnabledMethod = getUsbMassStorageEnabledMethod(mountService);
        if (setUsbMassStorageEnabledMethod == null)
            Log.e(TAG, "setUsbMassStorageEnabledMethod could not be loaded");

        isUsbMassStorageConnectedMethod = getUsbMassStorageConnectedMethod(mountService);
        if (isUsbMassStorageConnectedMethod == null)
            Log.e(TAG, "isUsbMassStorageConnectedMethod could not be loaded");
    }

}
