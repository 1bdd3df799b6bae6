package com.fenvera.songs.bryou;

final class Styles {

    private Styles() {
    }

    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleables() {
        }
    }
}
