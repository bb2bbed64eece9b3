/*
 * Maps a theme index from 0 to 4 to drawable and color resource ids, with each getter switching on
 * the index fixed at construction. Theme 0 stands apart with a blue button, white accent,
 * blue_light background and its own logo. Themes 1 to 4 share the white button, logo_a and white
 * background, and differ in accent color and in their loading, login and top-bar drawables. Any
 * other index makes every getter return 0. That is not a valid resource id, and looking it up
 * throws Resources.NotFoundException, so callers must pass an index in range.
 */
package app.common;

import com.yw.acsh2.R;

public class ThemeResources {

    /**
     * Set once in the constructor; the getters only read it.
     */
    int theme;

    public ThemeResources(int theme) {
        this.theme = theme;
    }

    /**
     * All five themes share one drawable; only an out-of-range index gives something else.
     */
    public int getHeaderButtonBackground() {
        switch (theme) {
            case 0: return R.drawable.bg_btn_white_t_r;
            case 1: return R.drawable.bg_btn_white_t_r;
            case 2: return R.drawable.bg_btn_white_t_r;
            case 3: return R.drawable.bg_btn_white_t_r;
            case 4: return R.drawable.bg_btn_white_t_r;
            default: return 0;
        }
    }

    public int getButtonBackground() {
        switch (theme) {
            case 0: return R.drawable.bg_btn_blue_r;
            case 1: return R.drawable.bg_btn_white_r;
            case 2: return R.drawable.bg_btn_white_r;
            case 3: return R.drawable.bg_btn_white_r;
            case 4: return R.drawable.bg_btn_white_r;
            default: return 0;
        }
    }

    /**
     * Returns a color resource id, not a color value, so callers must resolve it through Resources
     * or Context before use.
     */
    public int getAccentColor() {
        switch (theme) {
            case 0: return R.color.white;
            case 1: return R.color.style_a_blue_dark;
            case 2: return R.color.style_b_navy;
            case 3: return R.color.style_c_green;
            case 4: return R.color.style_d_blue_light;
            default: return 0;
        }
    }

    /**
     * Each of the five themes has its own drawable here, as in the login and top-bar getters
     * below.
     */
    public int getLoadingDrawable() {
        switch (theme) {
            case 0: return R.drawable.bg_loading;
            case 1: return R.drawable.bg_loading_a;
            case 2: return R.drawable.bg_loading_b;
            case 3: return R.drawable.bg_loading_c;
            case 4: return R.drawable.bg_loading_d;
            default: return 0;
        }
    }

    public int getLoginDrawable() {
        switch (theme) {
            case 0: return R.drawable.bg_login;
            case 1: return R.drawable.bg_login_a;
            case 2: return R.drawable.bg_login_b;
            case 3: return R.drawable.bg_login_c;
            case 4: return R.drawable.bg_login_d;
            default: return 0;
        }
    }

    public int getTopBarDrawable() {
        switch (theme) {
            case 0: return R.drawable.bg_top;
            case 1: return R.drawable.bg_top_a;
            case 2: return R.drawable.bg_top_b;
            case 3: return R.drawable.bg_top_c;
            case 4: return R.drawable.bg_top_d;
            default: return 0;
        }
    }

    /**
     * Only theme 0 uses the plain logo; themes 1 to 4 share logo_a.
     */
    public int getLogoDrawable() {
        switch (theme) {
            case 0: return R.drawable.logo;
            case 1: return R.drawable.logo_a;
            case 2: return R.drawable.logo_a;
            case 3: return R.drawable.logo_a;
            case 4: return R.drawable.logo_a;
            default: return 0;
        }
    }

    /**
     * Only theme 0 uses blue_light; the others use white.
     */
    public int getBackgroundColor() {
        switch (theme) {
            case 0: return R.color.blue_light;
            case 1: return R.color.white;
            case 2: return R.color.white;
            case 3: return R.color.white;
            case 4: return R.color.white;
            default: return 0;
        }
    }
}
