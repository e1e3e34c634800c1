/* Stand-in for the RongCloud IMKit extension manager: the extension modules whose plugins the chat input bar shows (the default module until changed). */
package io.rong.imkit;

import java.util.ArrayList;
import java.util.List;

public class RongExtensionManager {

    private static final RongExtensionManager INSTANCE = new RongExtensionManager();

    private final List<DefaultExtensionModule> modules = new ArrayList<>();

    private RongExtensionManager() {
        modules.add(new DefaultExtensionModule());
    }

    public static RongExtensionManager getInstance() {
        return INSTANCE;
    }

    public synchronized List<DefaultExtensionModule> getExtensionModules() {
        return new ArrayList<>(modules);
    }

    public synchronized void registerExtensionModule(DefaultExtensionModule module) {
        if (!modules.contains(module)) modules.add(module);
    }

    public synchronized void unregisterExtensionModule(DefaultExtensionModule module) {
        modules.remove(module);
    }
}
