package com.pedro.library;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int aspectRatioMode=0x7f030007;
        public static int isFlipHorizontal=0x7f030024;
        public static int isFlipVertical=0x7f030025;
    }

    public static final class id {
        private id() {}

        public static int adjust=0x7f070027;
        public static int fill=0x7f07003a;
        public static int none=0x7f070050;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] OpenGlView={ 0x7f030007, 0x7f030024, 0x7f030025 };
        /**
         * <p>
         * This is the 0 attribute of the OpenGlView attributes.
         * 
         * @attr com.pedro.library:aspectRatioMode
         */
        public static int OpenGlView_aspectRatioMode=0;
        /**
         * <p>
         * This is the 1 attribute of the OpenGlView attributes.
         * 
         * @attr com.pedro.library:isFlipHorizontal
         */
        public static int OpenGlView_isFlipHorizontal=1;
        /**
         * <p>
         * This is the 2 attribute of the OpenGlView attributes.
         * 
         * @attr com.pedro.library:isFlipVertical
         */
        public static int OpenGlView_isFlipVertical=2;
    }
}
