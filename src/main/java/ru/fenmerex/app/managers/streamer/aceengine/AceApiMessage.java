/*
 * Splits one protocol line into a command word and arguments: for STATUS and INFO the rest stays
 * one argument, otherwise it is split on whitespace and key=value tokens are also indexed by key
 * for getCommandArg(String).
 */
package ru.fenmerex.app.managers.streamer.aceengine;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

class AceApiMessage {
    private static final String[] NO_ARGUMENTS = new String[]{};

    private final String mCommand;
    private final String[] mArguments;
    private Map<String, String> mKeyValueMap = new HashMap<>();


    public AceApiMessage(String message) {
        // "HELLOTS key=abc" gives command "HELLOTS", arguments ["key=abc"] and key "key" mapped to
        // "abc".
        String[] execPair = message.split("\\s+", 2);

        mCommand = execPair[0];

        if (execPair.length > 1) {
            String argsLine = execPair[1];

            switch (mCommand) {
                case "STATUS":
                case "INFO":
                    mArguments = new String[]{argsLine};
                    break;
                default:
                    mArguments = argsLine.split("\\s+");
                    for (String pair : mArguments) {
                        String[] vardef = pair.split("=");
                        // Tokens without '=' or with more than one, such as "a=b=c", stay
                        // positional but are not indexed by key.
                        if (vardef.length == 2) {
                            mKeyValueMap.put(vardef[0], vardef[1]);
                        }
                    }
                    break;
            }
        } else {
            mArguments = NO_ARGUMENTS;
        }
    }

    @Nullable
    public String getCommand() {
        return mCommand;
    }

    @Nullable
    public String getCommandArg(int arg) {
        return (arg >= 0 && arg < mArguments.length) ? mArguments[arg] : null;
    }

    @Nullable
    public String getCommandArg(String key) {
        return mKeyValueMap.get(key);
    }
}
