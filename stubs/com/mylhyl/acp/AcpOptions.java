// Stand-in for Acp's AcpOptions (com.mylhyl.acp): the permissions to ask for, the rationale shown
// before asking again and the message shown when they are denied.
package com.mylhyl.acp;

public class AcpOptions {

    final String[] permissions;
    final String rationalMessage;
    final String deniedMessage;

    private AcpOptions(Builder builder) {
        permissions = builder.permissions;
        rationalMessage = builder.rationalMessage;
        deniedMessage = builder.deniedMessage;
    }

    public static class Builder {

        private String[] permissions = new String[0];
        private String rationalMessage;
        private String deniedMessage;

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /** The rationale shown before the permissions are asked for again. */
        public Builder setRationalMessage(String rationalMessage) {
            this.rationalMessage = rationalMessage;
            return this;
        }

        /** The message shown when permissions are denied. */
        public Builder setDeniedMessage(String deniedMessage) {
            this.deniedMessage = deniedMessage;
            return this;
        }

        public AcpOptions build() {
            return new AcpOptions(this);
        }
    }
}
