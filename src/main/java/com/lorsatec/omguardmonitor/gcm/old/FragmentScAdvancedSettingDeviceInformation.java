/*
 * Shows a read-only list of device details: model, two version strings, storage sizes and, when
 * network info is given, IP, MAC and RSSI. newInstance stores both data objects in static fields,
 * and onCreateView posts the title through EventBus and then builds a list of title resource ids
 * and a matching list of value strings for InformationArrayAdapter. Because the fields are static,
 * the data comes from the latest newInstance call across all instances.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLNetworkExtendInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import org.greenrobot.eventbus.EventBus;

public class FragmentScAdvancedSettingDeviceInformation extends Fragment {
    /**
     * Both fields are static and set only by newInstance, so a later call replaces the data for
     * any existing instance.
     */
    private static DeviceInfoOV deviceInfo;
    private static Ex_IOCTRLNetworkExtendInfo netInfo;

    public FragmentScAdvancedSettingDeviceInformation() {
        // Required empty public constructor
    }

    public static FragmentScAdvancedSettingDeviceInformation newInstance(DeviceInfoOV deviceInfoOV, Ex_IOCTRLNetworkExtendInfo netInfoEx) {
        FragmentScAdvancedSettingDeviceInformation fragment = new FragmentScAdvancedSettingDeviceInformation();
        deviceInfo = deviceInfoOV;
        netInfo = netInfoEx;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sc_advanced_setting_device_information, container, false);
        initViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initViews(View view) {
        initTitleBar(view);
        initListViewContent(view);
    }

    private void initTitleBar(View view) {
        FragmentScAdvancedSettingListEvent event = new FragmentScAdvancedSettingListEvent();
        event.setEvent(FragmentScAdvancedSettingListEvent.SET_TITLE_TEXT);
        event.setObject(R.string.txtDeviceInfo);
        EventBus.getDefault().post(event);
    }

    private void initListViewContent(View view) {
        // With no device info the adapter is never set, and the list stays empty.
        if (deviceInfo == null) {
            return;
        }
        // The order of the titles must match the order of the values added below, because the
        // adapter pairs the two arrays by index.
        List<Integer> title = new ArrayList<>();
        title.add(R.string.txtDeviceModel);
        title.add(R.string.mcu_version);
        title.add(R.string.cam_version);
        title.add(R.string.txtStorageTotalSize);
        title.add(R.string.txtStorageFreeSize);
        // This check and the one below use the same condition, so both arrays have 5 entries
        // without network info and 8 with it.
        if (netInfo != null) {
            title.add(R.string.txtIpAddress);
            title.add(R.string.txtMacAddress);
            title.add(R.string.txtRssi);
        }
        // The boxed ids are unboxed into the int array the adapter expects.
        int[] titleText = title.stream().mapToInt(new ToIntFunction<Integer>() {
            @Override
            public int applyAsInt(Integer integer) {
                return integer;
            }
        }).toArray();

        List<String> list = new ArrayList<>();
        list.add(deviceInfo.getModel());
        list.add(deviceInfo.getMcuVersion());
        list.add(deviceInfo.getCamVersion());
        list.add(deviceInfo.getSdCardTotalSizeInByteCount());
        list.add(deviceInfo.getSdCardFreeSizeInByteCount());
        if (netInfo != null) {
            list.add(netInfo.getWlanIP());
            list.add(netInfo.getWlanMac());
            list.add(netInfo.getRSSI());
        }

        // The item layout, the title view id and the two parallel arrays are passed together, so
        // entry i of titleText labels entry i of the values.
        InformationArrayAdapter adapter = new InformationArrayAdapter(
                getActivity(),
                R.layout.information_item,
                R.id.textViewTitle,
                titleText,
                list.toArray(new String[]{}));

        ListView listViewContent = view.findViewById(R.id.listViewContent);
        // Rows are only for display; the list takes no clicks.
        listViewContent.setClickable(false);
        listViewContent.setAdapter(adapter);
    }

}
