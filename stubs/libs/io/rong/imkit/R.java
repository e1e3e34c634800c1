/*
 * Stand-in for the R class of the RongCloud IMKit library. In an Android build a library's ids are
 * merged into the app's resources and its R takes the app's values; so here each id is the app's id
 * of the same name (declared in src/main/res/values/ids_imkit.xml).
 */
package io.rong.imkit;

public final class R {

    private R() {
    }

    public static final class id {
        public static final int tv_content = com.lantenex.jxyc.R.id.tv_content;
        public static final int input_bar = com.lantenex.jxyc.R.id.input_bar;
        public static final int rl_chat_not = com.lantenex.jxyc.R.id.rl_chat_not;

        private id() {
        }
    }
}
