/*
 * Builds the query tab of the main screen as a grid of twelve icon-and-label tiles, and opens a
 * different activity for each tile. onCreateView pairs entry i of an icon array with entry i of
 * textArr, choosing the icon array by the current theme id, and feeds the resulting maps to a
 * SimpleAdapter. The click listener reads the label back from the clicked map and compares it with
 * each string resource to decide which activity to start. Dispatch therefore depends on the
 * displayed text, not on grid position. The grid field is set in onCreateView before the listener
 * that reads it is attached.
 */
package com.ralledor.android56.ems;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.base.QueryWebPageActivity;
import com.ralledor.android56.cust.ProgressQueryActivity;
import com.ralledor.android56.cust.QueryPriceActivity;
import com.ralledor.android56.cust.QuerySiteActivity;
import com.ralledor.android56.ems.scan.PerformanceActivity;
import com.ralledor.android56.ems.scan.QryExceptionsActivity;
import com.ralledor.android56.ems.scan.QryReceiptsActivity;
import com.ralledor.android56.ems.scan.QryScansActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MainTabQuery extends Fragment {

    /**
     * Set in onCreateView and read by the click listener, which looks up the clicked item through
     * this grid's adapter.
     */
    GridView gv;

    /**
     * Default tile icons, indexed in step with textArr. Its length sets how many tiles are built,
     * so textArr and lbex_iconArr need at least as many entries or onCreateView throws
     * ArrayIndexOutOfBoundsException.
     */
    final int[] iconArr = new int[] {
            R.drawable.btn_desktop_query_track,
            R.drawable.btn_desktop_order_query,
            R.drawable.btn_desktop_query_scanstat,
            R.drawable.btn_desktop_query_signed,
            R.drawable.btn_desktop_query_question,
            R.drawable.btn_desktop_query_region,
            R.drawable.btn_desktop_query_price,
            R.drawable.btn_desktop_query_sendrule,
            R.drawable.btn_desktop_query_prohibit,
            R.drawable.btn_desktop_query_urge,
            R.drawable.btn_desktop_order_time,
            R.drawable.btn_desktop_query_result };

    // Must stay parallel to iconArr and textArr
    final int[] lbex_iconArr = new int[] {
            R.drawable._lbex_btn_desktop_query_track,
            R.drawable.btn_desktop_order_query,
            R.drawable._lbex_btn_desktop_query_scanstat,
            R.drawable._lbex_btn_desktop_query_signed,
            R.drawable._lbex_btn_desktop_query_question,
            R.drawable._lbex_btn_desktop_query_region,
            R.drawable._lbex_btn_desktop_query_price,
            R.drawable._lbex_btn_desktop_query_sendrule,
            R.drawable._lbex_btn_desktop_query_prohibit,
            R.drawable._lbex_btn_desktop_query_urge,
            R.drawable._lbex_btn_desktop_order_time,
            R.drawable._lbex_btn_desktop_query_result };

    /**
     * Label resources for the tiles. Each resolved string is both the shown text and the key
     * onItemClick matches on, so reordering this array moves a label and its action together.
     */
    final int[] textArr = new int[] {
            R.string.desktop_query_track_text,
            R.string.desktop_order_query_text,
            R.string.desktop_query_scanstat_text,
            R.string.desktop_query_signed_text,
            R.string.desktop_query_question_text,
            R.string.desktop_query_region_text,
            R.string.desktop_query_price_text,
            R.string.desktop_query_sendrule_text,
            R.string.desktop_query_prohibit_text,
            R.string.desktop_query_urge_text,
            R.string.desktop_order_time_text,
            R.string.desktop_query_result_text };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.ems_fragment_query, container, false);

        gv = (GridView) layout.findViewById(R.id.gvMainQuery);
        // One map per tile, with keys itemIcon (a drawable resource id) and itemText (the resolved
        // label). The same key strings are the from array of the adapter below and are read back
        // in onItemClick.
        ArrayList<HashMap<String, Object>> lst = new ArrayList<HashMap<String,Object>>();
        for (int i = 0; i < iconArr.length; i++){
            HashMap<String,Object> map = new HashMap<String, Object>();
            // The theme is checked on every iteration. When it equals LbexTheme, tile i takes
            // lbex_iconArr[i], otherwise iconArr[i]; for example, index 1 shows the same
            // order-query drawable under either theme.
            if(MyContext.obj().getThemeId()==R.style.LbexTheme){
                map.put("itemIcon", lbex_iconArr[i]);
            }else{
                map.put("itemIcon", iconArr[i]);
            }
            map.put("itemText", getResources().getString(textArr[i]));
            lst.add(map);
        }
        // Binds itemIcon to the ImageView and itemText to the TextView of each item layout.
        // SimpleAdapter treats an Integer value for an ImageView as a drawable resource id.
        SimpleAdapter adapter = new SimpleAdapter(
                getActivity(),
                lst,
                R.layout.lb_main_fragment_item,
                new String[]{"itemIcon", "itemText"},
                new int[]{R.id.ivDesktopItemIcon, R.id.tvDesktopItemText});
        gv.setAdapter(adapter);

        gv.setOnItemClickListener(new GridOnItemClickListener());

        return layout;
    }

    class GridOnItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItem returns the map built in onCreateView for this position, so itemText is the
            // label already resolved from textArr and can be compared with freshly resolved
            // strings.
            String itemText = (String) ((HashMap<String,Object>) gv.getAdapter().getItem(position)).get("itemText");
            // Branches test labels in a fixed order and the first equal string wins, so if two
            // resources resolved to the same text only the earlier branch would be reachable.
            if (itemText.equals(getString(R.string.desktop_query_track_text))){
                Intent it = new Intent(getActivity(), ProgressQueryActivity.class);
                startActivity(it);
            } else if (itemText.equals(getString(R.string.desktop_query_scanstat_text))){
                Intent it = new Intent(getActivity(), QryScansActivity.class);
                startActivity(it);
            } else if (itemText.equals(getString(R.string.desktop_query_signed_text))){
                Intent it = new Intent(getActivity(), QryReceiptsActivity.class);
                startActivity(it);
            } else if (itemText.equals(getString(R.string.desktop_query_question_text))){
                Intent it = new Intent(getActivity(), QryExceptionsActivity.class);
                startActivity(it);
            }else if (itemText.equals(getString(R.string.desktop_query_region_text))){
                Intent it = new Intent(getActivity(), QuerySiteActivity.class);
                startActivity(it);
            }else if (itemText.equals(getString(R.string.desktop_query_price_text))){
                Intent it = new Intent(getActivity(), QueryPriceActivity.class);
                startActivity(it);
            }else if (itemText.equals(getString(R.string.desktop_query_sendrule_text))){
                // Both web-page tiles reuse one activity, passing an asset URL under fileName and
                // the clicked label under title.
                Intent it = new Intent(getActivity(), QueryWebPageActivity.class);
                it.putExtra("fileName", "file:///android_asset/web/delivery_standard.html");
                it.putExtra("title", itemText);
                startActivity(it);
            }else if (itemText.equals(getString(R.string.desktop_query_prohibit_text))){
                Intent it = new Intent(getActivity(), QueryWebPageActivity.class);
                it.putExtra("fileName", "file:///android_asset/web/forbid_goods_list.html");
                it.putExtra("title", itemText);
                startActivity(it);
            }else if (itemText.equals(getString(R.string.desktop_query_urge_text))){
                Intent it = new Intent(getActivity(), QryOrderRemindActivity.class);
                startActivity(it);
            }else if (itemText.equals(getString(R.string.desktop_order_time_text))){
                Intent it = new Intent(getActivity(), OrderTimeActivity.class);
                startActivity(it);
            }else if (itemText.equals(getString(R.string.desktop_query_result_text))){
                Intent it = new Intent(getActivity(), PerformanceActivity.class);
                startActivity(it);
            }else if (itemText.equals(getString(R.string.desktop_order_query_text))){
                Intent it = new Intent(getActivity(), QueryOrderActivity.class);
                startActivity(it);
            }else {
                // Every label in textArr has a branch above, so this toast only shows for text
                // that matches none of them.
                Toast.makeText(MainTabQuery.this.getActivity().getApplicationContext(), itemText, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
