/*
 * Runs as a Robolectric test on one page built on a PandoraEntry activity. Each call line is
 * parsed, and the module for its name is created once and then reused, so state from earlier lines
 * carries over to later ones. The method is found by name and annotation and invoked reflectively.
 * Parameters of type JSCallback get a callback that prints what it receives, and all other
 * parameters take the JSON array's elements in order. After each call the main looper is idled.
 */
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The page script's part: reads a file of calls (module, method, JSON array of arguments, one a
 * line), calls each module by its registered name and prints what it returns and its callbacks get.
 * Run: mvn test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        WXSDKInstance page = new WXSDKInstance(Robolectric.buildActivity(PandoraEntry.class).setup().get());
        Map<String, Object> modules = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            // The limit of 3 keeps the argument array whole even when it holds spaces: TXTpns
            // setBadgeNum [{"num": 7}] splits into the module, the method and [{"num": 7}].
            String[] call = line.trim().split("\\s+", 3);
            // A blank line splits to one empty element, so it is skipped like a comment line.
            if (call.length < 2 || call[0].startsWith("#")) {
                continue;
            }
            if (!modules.containsKey(call[0])) {
                modules.put(call[0], WXSDKEngine.createModule(call[0], page));
            }
            Object module = modules.get(call[0]);
            JSONArray args = call.length > 2 ? JSON.parseArray(call[2]) : new JSONArray();
            System.out.println("> " + line.trim());
            Method method = find(module.getClass(), call[1]);
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int index = 0; index < types.length; index++) {
                if (types[index] == JSCallback.class) {
                    values[index] = new JSCallback() {
                        public void invoke(Object data) {
                            System.out.println("  callback: " + JSON.toJSONString(data));
                        }

                        public void invokeAndKeepAlive(Object data) {
                            invoke(data);
                        }
                    };
                } else {
                    // Missing elements are passed as null and extra ones are ignored;
                    // TypeUtils.cast turns each JSON value into the parameter's type.
                    values[index] = TypeUtils.cast(next < args.size() ? args.get(next++) : null, types[index], ParserConfig.getGlobalInstance());
                }
            }
            Object result = method.invoke(module, values);
            // A non-void method that returns null prints as null.
            if (method.getReturnType() != void.class) {
                System.out.println("  returned: " + JSON.toJSONString(result));
            }
            // the main thread runs what the call posted (broadcasts to receivers) before the next call
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Searches public methods, inherited ones included, for the first with this name that carries
     * either bridge annotation; finding none throws and ends the run.
     */
    private static Method find(Class<?> moduleClass, String name) {
        for (Method method : moduleClass.getMethods()) {
            if (method.getName().equals(name) && (method.isAnnotationPresent(JSMethod.class) || method.isAnnotationPresent(UniJSMethod.class))) {
                return method;
            }
        }
        throw new IllegalArgumentException("no method " + name + " in " + moduleClass.getName());
    }
}
