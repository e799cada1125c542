// Stand-in for the Intercom SDK's user attributes (io.intercom.android:intercom-sdk): a plain map of
// the values the app attaches to a support-chat user. Only the members the app calls.
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public class UserAttributes {
    private final Map<String, Object> mAttributes;

    private UserAttributes(Map<String, Object> attributes) {
        mAttributes = attributes;
    }

    public static class Builder {
        private final Map<String, Object> mAttributes = new HashMap<>();

        public Builder withUserId(String userId) {
            mAttributes.put("user_id", userId);
            return this;
        }

        public Builder withEmail(String email) {
            mAttributes.put("email", email);
            return this;
        }

        public Builder withCustomAttribute(String key, Object value) {
            mAttributes.put(key, value);
            return this;
        }

        public Builder withCustomAttributes(Map<String, ?> attributes) {
            if (attributes != null) {
                mAttributes.putAll(attributes);
            }
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(new HashMap<>(mAttributes));
        }
    }
}
