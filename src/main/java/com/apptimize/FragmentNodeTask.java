/*
 * Task that describes a fragment from its runtime class and id and adds that description as a
 * child of a root tracker, together with the owner's experiment manager.
 */
package com.apptimize;

class FragmentNodeTask extends BaseTask {
    private static final String KEY = decode("");
    final FragmentCallbacks owner;
    final Object fragment;
    final int fragmentId;
    final RootTracker tracker;

    FragmentNodeTask(FragmentCallbacks owner, Object fragment, int fragmentId, RootTracker tracker) {
        this.owner = owner;
        this.fragment = fragment;
        this.fragmentId = fragmentId;
        this.tracker = tracker;
    }

    // Reverses the XOR cipher applied to this class's string literals.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its index mod 5, so index 6 uses
        // 6 % 5 = 1 and key 94; applying the same XOR twice restores the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled instance, so equal decoded constants share one String
        // object.
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // fragment.getClass() gives the runtime subclass rather than a declared type, and the
        // third argument is passed as null.
        AttributeMap attributes = DescriptorFactory.describe(KEY, fragment.getClass(), null, fragmentId);
        tracker.addChild(attributes, owner.manager.experimentManager);
    }
}
