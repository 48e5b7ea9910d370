/*
 * Builds the more-info screen. It inflates a list layout, fills three fixed MoreInfo rows for
 * version, questions and suggestions from string and image resources, and binds them to the
 * ListView through MoreInfoAdapter.
 */
package com.quarevex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.adapter.MoreInfoAdapter;
import com.entity.MoreInfo;
import com.bratetra.R;
import com.util.Const;

import java.util.ArrayList;
import java.util.List;

public class MoreInfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_more_info,container,false);
        ListView listView = view.findViewById(R.id.listview);

        List<MoreInfo> list = new ArrayList<>();
        // The version row's secondary text is the resource string with Const.VERSON appended
        // directly; no separator is added here.
        list.add(new MoreInfo(1,R.mipmap.more_version,getString(R.string.item_info_version_main),getString(R.string.item_info_version_sub)+Const.VERSON));
        list.add(new MoreInfo(2,R.mipmap.more_question,getString(R.string.item_question_main),getString(R.string.item_question_sub)));
        list.add(new MoreInfo(3,R.mipmap.more_sug,getString(R.string.item_sug_main),getString(R.string.item_sug_sub)));
        MoreInfoAdapter moreInfoAdapter = new MoreInfoAdapter(getActivity(),list);
        listView.setAdapter(moreInfoAdapter);
        return view;
    }
}
