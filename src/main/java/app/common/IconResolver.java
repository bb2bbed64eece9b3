/*
 * Maps icon name strings to drawable resource ids, with a default icon for any name it doesn't
 * know. Each instance fills its own map in the constructor, and getIconResId only reads it.
 */
package app.common;

import com.yw.acsh2.R;

import java.util.HashMap;
import java.util.Map;

public class IconResolver {
    /**
     * Keys are exact, case-sensitive icon names; values are R.drawable ids.
     */
    Map<String, Integer> iconIds = new HashMap<>();

    public IconResolver() {
        iconIds.put("hfyd_icon", R.drawable.hfyd_icon);
        iconIds.put("dyd_icon", R.drawable.dyd_icon);
        iconIds.put("sf_icon", R.drawable.sf_icon);
        iconIds.put("cf_icon", R.drawable.cf_icon);
        iconIds.put("scjg_icon", R.drawable.scjg_icon);
        iconIds.put("qqhm_icon", R.drawable.qqhm_icon);
        iconIds.put("zkhm_icon", R.drawable.zkhm_icon);
        iconIds.put("ccbj_icon", R.drawable.ccbj_icon);
        iconIds.put("dsggps_icon", R.drawable.dsggps_icon);
        iconIds.put("dskgps_icon", R.drawable.dskgps_icon);
        iconIds.put("dssc_icon", R.drawable.dssc_icon);
        iconIds.put("gbgz_icon", R.drawable.gbgz_icon);
        iconIds.put("kqgz_icon", R.drawable.kqgz_icon);
        iconIds.put("hfcc_icon", R.drawable.hfcc_icon);
        iconIds.put("jtth_icon", R.drawable.jtth_icon);
        iconIds.put("sos_icon", R.drawable.sos_icon);
        iconIds.put("xmms_icon", R.drawable.xmms_icon);
        iconIds.put("yccq_icon", R.drawable.yccq_icon);
        iconIds.put("ycgj_icon", R.drawable.ycgj_icon);
        iconIds.put("gzms_icon", R.drawable.gzms_icon);
        iconIds.put("lxjh_icon", R.drawable.lxjh_icon);
        // This is the only entry whose drawable name differs from its key.
        iconIds.put("audio_icon", R.drawable.ly_icon);
        iconIds.put("yyjh_icon", R.drawable.yyjh_icon);
        iconIds.put("znms_icon", R.drawable.znms_icon);
        iconIds.put("zdbj_icon", R.drawable.zdbj_icon);
    }

    public int getIconResId(String name) {
        // Unknown names and null both fall through to mr_icon, since containsKey(null) is false
        // for a map with no null key.
        if (iconIds.containsKey(name)) return iconIds.get(name);
        else return R.drawable.mr_icon;
    }
}
