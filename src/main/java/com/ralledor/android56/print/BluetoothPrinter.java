/*
 * Prints a shipping label on a paired Bluetooth printer over an RFCOMM socket. openBluetoothDevice
 * picks a bonded device, connects to it, and keeps the socket and output stream in static fields,
 * so every instance shares one connection. print calls it first and reuses the stream if one is
 * open. The label is built from JSON fields in an EscComment buffer, written in one call, and then
 * the buffer index is reset. If the write fails, the connection is closed and a message is posted
 * to the Handler given to the constructor, because print then still returns null.
 */
package com.ralledor.android56.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class BluetoothPrinter {

    public static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * The service UUID passed to createRfcommSocketToServiceRecord when the socket is opened.
     */
    public static final UUID m_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static BluetoothSocket m_BluetoothSocket;

    /**
     * A non-null stream counts as "connected": openBluetoothDevice skips all connection work while
     * this is set.
     */
    public static OutputStream m_OutputStream = null;
    public static final String MSG = "msg";

    /**
     * If a bonded device has this address, it is used in place of any name match.
     */
    public static String bluetoothAddress;
    public static final int MESSAGE_TOAST = 3;

    /**
     * The label bytes are added here. print writes buf from 0 up to index, then sets index back to
     * 0. The capacity is fixed at construction.
     */
    private EscComment m_EscComment = new EscComment(1024);

    Handler mHandler = null;

    /**
     * A null handler is rejected here because sendBackMessageTip uses mHandler without checking
     * it.
     */
    public BluetoothPrinter(Handler handler) {
        if (handler == null)
            throw new RuntimeException("mHandler null");
        mHandler = handler;
    }

    /**
     * Posts a MESSAGE_TOAST message with the text stored in its Bundle under the key MSG, for the
     * handler's owner to show.
     */
    public void sendBackMessageTip(String msg) {
        Message backMsg = mHandler.obtainMessage(MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(MSG, msg);
        backMsg.setData(bundle);
        mHandler.sendMessage(backMsg);
    }

    /**
     * Close errors are ignored. Both fields are always cleared, so the next openBluetoothDevice
     * call builds a new connection.
     */
    public void closeBluetoothDevice() {
        try {
            if (m_OutputStream != null)
                m_OutputStream.close();
            if (m_BluetoothSocket != null)
                m_BluetoothSocket.close();
        } catch (Exception e) {
        } finally {
            m_OutputStream = null;
            m_BluetoothSocket = null;
        }
    }

    /**
     * Returns null if the device is connected or was already open, and a user message otherwise.
     * socket.connect blocks, so a caller on the UI thread waits until it finishes.
     */
    public String openBluetoothDevice() {

        String msg = null;

        if (!mBluetoothAdapter.isEnabled()) {

            msg = "请先在系统设置里开启蓝牙功能";
        } else {
            // If an earlier attempt failed after the socket was created, m_BluetoothSocket may
            // still hold that socket while the stream is null. It is replaced below.
            if (m_OutputStream == null) {
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                String address = "";
                if (pairedDevices.size() > 0) {

                    // The last device in the set that matches either rule decides the address. If
                    // none matches, the address stays empty and the message is returned.
                    for (BluetoothDevice device : pairedDevices) {
                        if (device.getName() != null && device.getName().startsWith("VMP02")) {
                            address = device.getAddress();
                        }
                        if (device.getAddress().equals(bluetoothAddress))// 本次连接成功的打印机
                        {
                            address = bluetoothAddress;
                        }
                    }
                }
                // The address is empty when no device is bonded, or when none matches the name
                // prefix or the stored address.
                if (address.isEmpty())
                    return "无法打开蓝牙设置，请确保蓝牙已经正常设置了";
                BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(address);
                try {
                    m_BluetoothSocket = remoteDevice.createRfcommSocketToServiceRecord(m_UUID);
                } catch (IOException e) {
                    e.printStackTrace();
                    return "无法打开蓝牙设置，请确保蓝牙已经正常设置了";
                }
                // Discovery is stopped before connecting, since an active scan slows or breaks
                // RFCOMM connections.
                mBluetoothAdapter.cancelDiscovery();

                try {
                    m_BluetoothSocket.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "无法打开蓝牙设置，请确保蓝牙已经正常设置了";
                }
                try {
                    m_OutputStream = m_BluetoothSocket.getOutputStream();
                } catch (IOException e) {

                    e.printStackTrace();
                    // Unlike the earlier failures, this case goes on to the shared return. The
                    // stream stays null, so the next call tries again.
                    msg = "无法打开蓝牙设置，请确保蓝牙已经正常设置了";
                }
            }

        }
        return msg;
    }

    /**
     * The message returned by openBluetoothDevice is thrown away, so this thread reports neither
     * success nor failure.
     */
    public class ConnectThread extends Thread {
        @Override
        public void run() {
            openBluetoothDevice();
        }
    }

    /**
     * Connects in the background so that a later print finds m_OutputStream already set and skips
     * the blocking connect.
     */
    public void startConnection() {
        new ConnectThread().start();

    }

    /**
     * Returns "" when the key is missing or the lookup throws, including when json is null.
     * Callers can therefore join fields with "/" without checking for null.
     */
    public static String getString(JSONObject json, String key) {
        String s = "";
        try {
            if (json.has(key)) {
                s = json.getString(key);

            }
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * A failed open returns its message right away and nothing is buffered. After a successful
     * open this always returns null, even when the write fails.
     */
    public String print(JSONObject jo) {
        String msg = openBluetoothDevice();

        if (msg == null) {
            try {
                SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                m_EscComment.AddWriteByte(0);
                m_EscComment.AddWriteByte(0);
                m_EscComment.AddInit();

                m_EscComment.AddSetLineSpace(6);
                m_EscComment.UTF8ToGBK("发货人");
                m_EscComment.AddNextTab();
                // Each row is a label, then a tab, then the value, then a line end. Missing fields
                // print as empty, so a row can be just "/".
                m_EscComment.UTF8ToGBK(getString(jo, "origin_party_name") + "/" + getString(jo, "origin_phones"));
                m_EscComment.AddEnterPrint();
                m_EscComment.UTF8ToGBK("收货人");
                m_EscComment.AddNextTab();
                m_EscComment.UTF8ToGBK(getString(jo, "dest_party_name") + "/" + getString(jo, "dest_phones"));
                m_EscComment.AddEnterPrint();
                m_EscComment.UTF8ToGBK("货物名称");
                m_EscComment.AddNextTab();
                m_EscComment.UTF8ToGBK(getString(jo, "cargo_name"));
                m_EscComment.AddEnterPrint();
                m_EscComment.UTF8ToGBK("件数/重量/体积");
                m_EscComment.AddNextTab();
                // For example, pack_qty 3 with no weight or volume gives "3//".
                m_EscComment.UTF8ToGBK(getString(jo, "pack_qty") + "/" + getString(jo, "gross_weight") + "/"
                        + getString(jo, "volume"));
                m_EscComment.AddEnterPrint();
                m_EscComment.UTF8ToGBK("应收/已收");
                m_EscComment.AddNextTab();

                // Only amounts above zero are listed. Arrival 50 and return 20 give "50/20",
                // return 20 alone gives "20", and neither gives "", so the row reads "total/".
                String paid = "";

                // getDouble throws on a value that is not a number. The empty catch below then
                // ends the layout early, but the bytes buffered so far are still written.
                if (jo.has("paid_arrival_amt") && jo.getDouble("paid_arrival_amt") > 0) {
                    paid = getString(jo, "paid_arrival_amt");
                }
                if (jo.has("paid_return_amt") && jo.getDouble("paid_return_amt") > 0) {
                    if (paid.length() > 0)
                        paid = paid + "/" + getString(jo, "paid_return_amt");
                    else
                        paid = getString(jo, "paid_return_amt");
                }

                m_EscComment.UTF8ToGBK(getString(jo, "total_amt") + "/" + paid);

                m_EscComment.AddEnterPrint();
                m_EscComment.UTF8ToGBK(getString(jo, "order_no"));
                m_EscComment.AddNextTab();
                m_EscComment.UTF8ToGBK(datetimeFormat.format(new Date()));
                m_EscComment.AddEnterPrint();
                // The order number is encoded again here after being printed as text above. The
                // three line ends that follow feed blank paper past it.
                m_EscComment.AddCodePrint(731, getString(jo, "order_no"));
                m_EscComment.AddEnterPrint();
                m_EscComment.AddEnterPrint();
                m_EscComment.AddEnterPrint();
            } catch (Exception ex) {
            }
            try {
                // Only the first index bytes are sent, so leftover data after index in buf from an
                // earlier job is never printed.
                m_OutputStream.write(m_EscComment.buf, 0, m_EscComment.index);

            } catch (IOException e) {
                closeBluetoothDevice();
                msg = "打印失败，请检查一下蓝牙设置，再从新尝试打印";
                sendBackMessageTip(msg);
                e.printStackTrace();
            }
            // The index is reset after both success and failure, so a failed job's bytes never
            // carry over into the next label.
            m_EscComment.index = 0;
            msg = null;

        }
        return msg;

    }

}
