/*
 * Stand-in for the game's native engine, which is not in this repository. engine.c implements every
 * native method of the project and hands each call here: the call is recorded, the services handed
 * to AndroidService.nativeRegister are kept by code, nativeRender answers true once the answers a
 * test queued in renderAnswers are used up, and DragonGame.onBackPressed answers backPressedAnswer. It renders nothing and calls no service.
 */
package enginestub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Engine {
    /** Every native call in order: "Class.method" followed by its arguments. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
    /** The services handed to nativeRegister, by code. */
    public static final Map<Integer, Object> services = Collections.synchronizedMap(new LinkedHashMap<Integer, Object>());
    /** nativeRender's next answers; true when none is left. */
    public static final Queue<Boolean> renderAnswers = new ConcurrentLinkedQueue<Boolean>();
    public static volatile boolean backPressedAnswer = false;

    private Engine() {
    }

    /** Forgets the calls and services and restores the default answers. */
    public static void reset() {
        calls.clear();
        services.clear();
        renderAnswers.clear();
        backPressedAnswer = false;
    }

    /** Called by engine.c for every native method; the answer is the method's return value. */
    static Object call(String name, Object[] args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        if (name.equals("AndroidService.nativeRegister")) {
            services.put((Integer) args[0], args[1]);
        } else if (name.equals("GameApplication.nativeRender")) {
            Boolean answer = renderAnswers.poll();
            return answer == null || answer;
        } else if (name.equals("DragonGame.onBackPressed")) {
            return backPressedAnswer;
        }
        return null;
    }
}
