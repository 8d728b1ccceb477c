/*
 * Gets the process onto a cellular network that offers the MMS capability and blocks the caller
 * until the switch settles or a timeout expires. A timer thread sleeps for timeoutMillis. If the
 * connected flag is still false when it wakes, it unbinds the process, unregisters the callback,
 * reports failure and wakes the caller. When a network becomes available, the callback sets the
 * flag, binds the process to it, interrupts the timer and reports success. A helper thread then
 * wakes the caller after waitMillis. The singleton's static listener and callback, the connected
 * flag and the lock are shared by all these threads.
 */
package app.network;

import app.log.Logger;
import app.log.LoggerFactory;
import app.telephony.ui.NetworkSettings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.concurrent.atomic.AtomicBoolean;

public class MobileNetworkConnector {
	
	public interface NetworkChangeListener {
		void onSuccess();
		void onFailure();
	}
	
	public static Logger log = LoggerFactory.getLogger(MobileNetworkConnector.class, "AddMobileNetWorkConnect");	
	
	/**
	 * Static, so each connect call overwrites the listener of any earlier call.
	 */
	private static NetworkChangeListener pendingListener;
	private static ConnectivityManager.NetworkCallback networkCallback;
	
	/**
	 * Written by the network callback and read by the timer thread to decide whether the attempt
	 * failed.
	 */
	private AtomicBoolean connected;
	/**
	 * Zero-length array used only as a monitor for the caller's wait and the helper threads'
	 * notifyAll.
	 */
	private final byte lock[] = new byte[0];
	
	// 切り替え完了後「接続設定」反映待ち時間（ミリ秒）
	private int waitMillis = 1500;
	
	private static final MobileNetworkConnector instance = new MobileNetworkConnector();
	
	private MobileNetworkConnector() {
	}

	public static MobileNetworkConnector getInstance() {
		return instance;
	}

	/**
	 * モバイル回線へ切り替え、切り替え完了またはタイムアウトまで待機する.
	 */
	public void connectMobileNetwork(
			Context context,
			final long timeoutMillis,
			final NetworkChangeListener listener) {
		
		MobileNetworkConnector.log.debug("changeNetWork START");

		ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Replaced on every call so a success from an earlier attempt cannot count for this one.
		connected = new AtomicBoolean(false);
		
		MobileNetworkConnector.pendingListener = listener;
		
		NetworkRequest.Builder builder = new NetworkRequest.Builder();
		builder.addCapability(NetworkCapabilities.NET_CAPABILITY_MMS);
		builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
		final NetworkRequest request = builder.build();
		
		// タイムアウト監視スレッド
		Runnable task = new Runnable() {
			
			/**
			 * スレッド処理本体
			 */
			public void run() {
				try {
					// タイマ時間スリープ
					Thread.sleep(timeoutMillis);
					
					// onAvailable normally interrupts this sleep first, so this branch runs only
					// when no network arrived within timeoutMillis.
					if (connected.get() == false) {
						
						// コネクション閉鎖
						disconnectMobileNetwork(context);
						
						MobileNetworkConnector.pendingListener.onFailure();
						log.debug("changeNetWork Failed");
						
						// 通知待ちを解除
						synchronized(lock) {
							lock.notifyAll();
							log.debug("changeNetWork Release wait");
						}
					}
				}
				// スレッド待ち例外発生時
				catch (InterruptedException e) {
					
					// Failed 通知は不要
					MobileNetworkConnector.log.error(e.toString());
					
				}
			} // End: run
		};
		
		final Thread thread = new Thread(task);
		
		thread.start();
		
		networkCallback = new ConnectivityManager.NetworkCallback() {

			@Override
			public void onAvailable(Network network) {
				super.onAvailable(network);
				NetworkSettings settings = NetworkSettings.getInstance();
				connected.set(true);
				if (settings.canBindProcessToNetwork()) {
					connectivityManager.bindProcessToNetwork(network);
				}else {
					ConnectivityManager.setProcessDefaultNetwork(network);
				}
				
				// タイマをキャンセル
				thread.interrupt();
				
				MobileNetworkConnector.pendingListener.onSuccess();
				log.debug("changeNetWork success");

				// Waking the caller is delayed by waitMillis, 1500 ms by default, so the caller
				// resumes only after the new binding has had time to take effect.
				new Thread(new Runnable() {
					@Override
					public void run() {
						
						// 接続設定反映待ちのスリープを実施
						try {
							Thread.sleep(waitMillis);

							// 通知待ちを解除
							synchronized(lock) {
								lock.notifyAll();
								log.debug("changeNetWork Release wait");
							}
						}
						catch (InterruptedException e) {
							MobileNetworkConnector.log.error(e.toString());
						}
					}
				}).start();
				
			}//onAvailable
			
		};
		
		synchronized (lock) {
			try {
				// The request is issued while holding the lock. wait then releases it, which lets
				// the timer or delay thread enter and call notifyAll.
				connectivityManager.requestNetwork(request, networkCallback);
				log.debug("changeNetWork waiting...");
				// Has no timeout of its own; it returns once a helper thread calls notifyAll or
				// this thread is interrupted.
				lock.wait();

			}//try 
			catch (InterruptedException e) {
				MobileNetworkConnector.log.error(e.toString());
			}//catch
		}//lock
		
		log.debug("changeNetWork END");
	}
	
	/**
	 * Uses the callback stored by the most recent connect call and clears it afterwards.
	 */
	public void disconnectMobileNetwork(Context context) {
			log.debug("stopMobileNetWork START");
			
			NetworkSettings settings = NetworkSettings.getInstance();

			ConnectivityManager connectivityManager =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (settings.canBindProcessToNetwork()) {
				// Passing null removes the process-wide binding, so traffic falls back to the
				// default network.
				connectivityManager.bindProcessToNetwork(null);
			}else {
				ConnectivityManager.setProcessDefaultNetwork(null);
			}
			connectivityManager.unregisterNetworkCallback(networkCallback);
			networkCallback = null;
			log.debug("stopMobileNetWork END");
		
	}
	
}
