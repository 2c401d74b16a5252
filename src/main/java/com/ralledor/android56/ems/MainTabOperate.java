/*
 * Builds the operations tab as a grid of eleven shortcuts and opens the matching screen when one
 * is tapped. onCreateView pairs each index of the icon and text arrays into a row map for a
 * SimpleAdapter, picking the icon set by the current theme. GridOnItemClickListener reads the
 * tapped row's label and compares it with the same string resources to choose the target activity.
 * The new-order shortcut also depends on MyContext.APP_MODE.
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
import com.ralledor.android56.ems.scan.ArrivalActivity;
import com.ralledor.android56.ems.scan.BagInActivity;
import com.ralledor.android56.ems.scan.BagOutActivity;
import com.ralledor.android56.ems.scan.DeliveryActivity;
import com.ralledor.android56.ems.scan.ExceptionActivity;
import com.ralledor.android56.ems.scan.IssueActivity;
import com.ralledor.android56.ems.scan.ReceiptActivity;
import com.ralledor.android56.ems.scan.ReceiveActivity;
import com.ralledor.android56.ems.scan.StayActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MainTabOperate extends Fragment {
	
	GridView gv; 		
	/**
	 * The icon, lbex icon and text arrays are parallel, eleven entries each: entry i of each
	 * describes grid cell i, so adding or reordering a shortcut means editing all three together.
	 */
	final int iconArr[] = { 
			    R.drawable.btn_desktop_order_new,	 		
			    R.drawable.btn_desktop_operate_receive,
			    R.drawable.btn_desktop_operate_send,
			    R.drawable.btn_desktop_operate_come,
			    R.drawable.btn_desktop_operate_assign,
			    R.drawable.btn_desktop_operate_hold,			    			   
			    R.drawable.btn_desktop_operate_sign,
			    R.drawable.btn_desktop_operate_question,
			    R.drawable.btn_desktop_query_question,
			    R.drawable.btn_desktop_order_bag_in,
			    R.drawable.btn_desktop_order_bag_out,			    
		};
	
	/**
	 * Icon set used under LbexTheme; its last two entries reuse the default bag icons.
	 */
	final int [] lbex_iconArr = { 
		        R.drawable._lbex_btn_desktop_order_new,
			    R.drawable._lbex_btn_desktop_operate_receive,
			    R.drawable._lbex_btn_desktop_operate_send,			    
			    R.drawable._lbex_btn_desktop_operate_come,
			    R.drawable._lbex_btn_desktop_operate_assign,
			    R.drawable._lbex_btn_desktop_operate_hold,			    			   			    
			    R.drawable._lbex_btn_desktop_operate_sign,
			    R.drawable._lbex_btn_desktop_operate_question,
			    R.drawable._lbex_btn_desktop_query_question,
			    R.drawable.btn_desktop_order_bag_in,
			    R.drawable.btn_desktop_order_bag_out,
				};	
	
    final   int textArr[] = {
    		 R.string.desktop_order_new_text,
    		 R.string.desktop_operate_receive_text,
		     R.string.desktop_operate_send_text,
		     R.string.desktop_operate_come_text,
		     R.string.desktop_operate_assign_text,
		     R.string.desktop_operate_hold_text,
		     R.string.desktop_operate_sign_text,
		     R.string.desktop_operate_question_text,
		     R.string.desktop_operate_question_consult,
		     R.string.desktop_bag_in_text,
			 R.string.desktop_bag_out_text
	};	
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.ems_fragment_operate, container,false);
		gv = (GridView) layout.findViewById(R.id.gvMainOperate);		 
        ArrayList<HashMap<String, Object>> lst = new ArrayList<HashMap<String, Object>>();
        // The loop length comes from iconArr and is used to index the other two arrays, so a
        // shorter lbex_iconArr or textArr throws ArrayIndexOutOfBoundsException.
        for(int i=0;i<iconArr.length;i++)
        {
        	//生成一个HashMap和关联到一个名称
            HashMap<String,Object> map=new HashMap<String,Object>();
        	//把数组中的图像赋给HashMap
            if (MyContext.obj().getThemeId()==R.style.LbexTheme) {
            	map.put("itemIcon",lbex_iconArr[i]);
            } else {
            	map.put("itemIcon",iconArr[i]); 
            }            
        	//把数组中的文字赋给HashMap
            map.put("itemText",getResources().getString(textArr[i]));
        	//记得把HashMap放入ArrayList中
            lst.add(map);            
        }
        //生成适配器
        SimpleAdapter adapter=new SimpleAdapter(getActivity(),
        		lst,                             //数据源
        		R.layout.lb_main_fragment_item,       //布局文件   		
        		new String[]{"itemIcon","itemText"}, //数据源中和添加到布局中的元素对应的相应的字段
        		new int[]{R.id.ivDesktopItemIcon,R.id.tvDesktopItemText}
        		);
        	
        	//取得GridView对象,并设置布局管理器
        gv.setAdapter(adapter);  
        	
        	//设置当gridView选中某一项，发出选中的响应生成一个动作事件
        gv.setOnItemClickListener(new GridOnItemClickListener());         
		return layout;		
	}
	
    //实现  OnItemClickListener监听器
    class GridOnItemClickListener implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		// SimpleAdapter.getItem returns the row map built in onCreateView, so itemText is the
    		// resolved label; for position 1 it is the receive text, and ReceiveActivity opens.
    		String itemText = (String)((HashMap)gv.getAdapter().getItem(position)).get("itemText");
    		// Dispatch is by label text, so labels must be distinct: two shortcuts with equal
    		// strings would both reach the first matching branch.
    		if (itemText.equals(MainTabOperate.this.getString(R.string.desktop_order_new_text))) {
        		Intent it = null;
        		// Mode 1 opens EmsOrderActivity, mode 2 opens LtlOrderActivity and mode 3 opens
        		// QuickOrderEntryActivity, each with orderType set to newOrder; the three checks
        		// are independent, and at most one can match.
        		if (MyContext.APP_MODE ==  2) {
                	it = new Intent(getActivity(), LtlOrderActivity.class);
                	it.putExtra("orderType", "newOrder"); 
        		}
        		// 如果是快递版
        		if (MyContext.APP_MODE ==  1) {
                	it = new Intent(getActivity(), EmsOrderActivity.class);
                	it.putExtra("orderType", "newOrder"); 
        		}
        		if (MyContext.APP_MODE ==  3) {
                	it = new Intent(getActivity(), QuickOrderEntryActivity.class);
                	it.putExtra("orderType", "newOrder"); 
        		}         		
        		MainTabOperate.this.startActivity(it);
    		} else if (itemText.equals(MainTabOperate.this.getString(R.string.desktop_operate_receive_text))) {
        		Intent it = new Intent(getActivity(), ReceiveActivity.class);
        		MainTabOperate.this.startActivity(it);
    		} else if (itemText.equals(MainTabOperate.this.getString(R.string.desktop_operate_send_text))) {
        		Intent it = new Intent(getActivity(), IssueActivity.class);
        		MainTabOperate.this.startActivity(it);
    		} else if (itemText.equals(MainTabOperate.this.getString(R.string.desktop_operate_come_text))) {
        		Intent it = new Intent(getActivity(), ArrivalActivity.class);
        		MainTabOperate.this.startActivity(it);
    		} else if (itemText.equals(MainTabOperate.this.getString(R.string.desktop_operate_assign_text))) {
        		Intent it = new Intent(getActivity(), DeliveryActivity.class);
        		MainTabOperate.this.startActivity(it);
    		} else if (itemText.equals(MainTabOperate.this.getString(R.string.desktop_operate_hold_text))) {
        		Intent it = new Intent(getActivity(), StayActivity.class);
        		MainTabOperate.this.startActivity(it);
    		} else if (itemText.equals(MainTabOperate.this.getString(R.string.desktop_operate_sign_text))) {
        		Intent it = new Intent(getActivity(), ReceiptActivity.class);
        		MainTabOperate.this.startActivity(it);
    		} else if (itemText.equals(MainTabOperate.this.getString(R.string.desktop_operate_question_text))) {
        		Intent it = new Intent(getActivity(), ExceptionActivity.class);
        		MainTabOperate.this.startActivity(it);
    		} else if (itemText.equals(MainTabOperate.this.getString(R.string.desktop_operate_question_consult))) {
        		Intent it = new Intent(getActivity(), QuestionActivity.class);
        		MainTabOperate.this.startActivity(it);
    		} else if (itemText.equals(MainTabOperate.this.getString(R.string.desktop_bag_in_text))) {
        		Intent it = new Intent(getActivity(), BagInActivity.class);
        		MainTabOperate.this.startActivity(it);
    		} else if (itemText.equals(MainTabOperate.this.getString(R.string.desktop_bag_out_text))) {
        		Intent it = new Intent(getActivity(), BagOutActivity.class);
        		MainTabOperate.this.startActivity(it);
    		} else {
        		Toast.makeText(getActivity().getApplicationContext(), itemText, 
        				Toast.LENGTH_SHORT).show();    			    			
    		}
        	
         }
    }	
}
