/*
 * Keeps one TCP control connection for the app and writes to it from a thread pool. Clients bind,
 * get the service through LocalBinder, call toConnect to open the socket to Global.SERVER_IP and
 * Global.CONTROL_PORT, then queue bytes, strings or protocol commands with sendData and
 * sendCommand. These methods share the socket, its two writers and the controlConnect flag. A send
 * is dropped without notice unless the flag is true and its writer is set. onCreate must run
 * first, since it builds the pool that every send and clearConnection use.
 */
package com.lansarix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lansarix.config.Commands;
import com.lansarix.config.Global;
import com.lansarix.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 用于维护连接状态，发送数据的服务
 */
public class ConnectService extends Service {
    /**连接状态标志*/
    private boolean controlConnect = false;
    /**连接后用于输入/输出流数据 流*/
    private Socket socket = null;
    /**缓存线程池*/
    private ExecutorService executorService = null;
    /**用于发送字节数据*/
    private OutputStream outputStream = null;
    /**用于发送字符串数据*/
    private  PrintWriter printWriter = null;
    @Override
    public  android.os.IBinder onBind(Intent intent){
        // Each bind gets a fresh LocalBinder whose getService hands back this same instance, so
        // clients in the process share one connection.
        return new LocalBinder();
    }
    @Override
    public void onCreate(){
        super.onCreate();
        // A cached pool starts threads as needed, so queued sends can run at the same time and two
        // quick sends may reach the socket in either order.
        executorService = Executors.newCachedThreadPool();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent,flags,startId);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Closes directly on the calling thread. PrintWriter.close throws no IOException, so only
        // the stream and socket closes need a try, each in its own so one failure doesn't skip the
        // other.
        if(printWriter != null){
            printWriter.close();
        }
        try{
            if(outputStream != null){
                outputStream.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        try{
            if (socket != null){
                socket.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void sendData(final byte data) {
        Log.e("status",controlConnect+"\t"+outputStream);
        // The connection check runs on the caller's thread and the write runs later on the pool. A
        // write that fails after the link drops is only logged.
        if (outputStream != null && controlConnect) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    byte[] bytes = new byte[1];
                    bytes[0] = data;
                    LogUtil.d("sendByteData","data: "+data);
                    try {
                        outputStream.write(bytes);
                        outputStream.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void sendData(final byte[] data){
        Log.e("status",controlConnect+"\t"+outputStream);
        if(outputStream != null && controlConnect){
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Concatenating the array logs its identity, not its bytes.
                    LogUtil.d("sendData","data: "+data);
                    try{
                        outputStream.write(data);
                        outputStream.flush();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    public void sendData(final String data) {
        Log.e("status",controlConnect+"\t"+printWriter);
        if (printWriter != null && controlConnect) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("sendData","data: "+data);
                    // PrintWriter keeps write errors to itself (checkError), so no try is needed
                    // here and a dropped link shows up only as lost data.
                    printWriter.println(data+"\r\n");//println自动加换行，即 10
                    printWriter.flush();
                }
            });
        }
    }
    /**
     * 按协议版本发送指令
     * @param key 用于查找指令的key
     * */
    public void sendCommand(final String key){
        if(printWriter != null && controlConnect){
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Global.version picks the wire form: 1 sends the command's text as a line, 2
                    // sends the command's byte value as one char, and any other version sends
                    // nothing.
                    switch(Global.version){
                        case 1:
                            LogUtil.d("sendData","string data: "+key);
                            printWriter.println(Commands.getStrCommand(key)+"\r\n");
                            printWriter.flush();
                            break;
                        case 2:
                            LogUtil.d("sendData","byte data: "+key);
                            printWriter.print((char)(Commands.getByteCommand(key)));
                            printWriter.flush();
                            break;
                    }
                }
            });
        }
    }

    /**
     * 连接网络，向 Global 中的端口发送控制指令
     * @return 连接是否成功的标志
     */
    public boolean toConnect(){
        // Cleared first, so sends made while this connect is in progress are dropped.
        controlConnect = false;
        try {
            socket = new Socket();
            // Blocks the calling thread for up to 1000 ms waiting to connect.
            socket.connect(new InetSocketAddress(Global.SERVER_IP,Global.CONTROL_PORT),1000);
            // Limits reads from getInputStream to 2000 ms each; writes are not affected.
            socket.setSoTimeout(2000);
            outputStream = socket.getOutputStream();//得到输出流
            // Auto-flush only acts on println. print in sendCommand depends on the explicit flush.
            printWriter = new PrintWriter(outputStream,true);//println 时自动 flush
            controlConnect = true;
        }catch(Exception e){
            // the socket that failed to connect is closed, not left to leak
            try{ socket.close(); }catch(IOException e1){ e1.printStackTrace(); }
            controlConnect = false;
            return controlConnect;
        }
        // Reached only after every step above succeeded, so this returns true.
        return controlConnect;
    }
    /**设置 outputStream*/
    public void setOutputStream(OutputStream o){
        // Replaces the byte writer used by sendData; sends still need controlConnect, which only
        // toConnect sets.
        outputStream = o;
    }
    /**设置 printWriter*/
    public void setPrintWriter(PrintWriter p){
        printWriter = p;
    }
    /**获取输出流*/
    public OutputStream getOutputStream(){
        return outputStream;
    }
    /**获取printWriter*/
    public PrintWriter getPrintWriter(){
        return printWriter;
    }

    /**
     * 清除已有的连接，在线程池中关闭连接
     * */
    public void clearConnection(){
        // The link open now is the one closed, later, on the pool; sends stop at once. A toConnect
        // that runs before the task keeps the new link it opens.
        final Socket socket = this.socket;
        final OutputStream outputStream = this.outputStream;
        final PrintWriter printWriter = this.printWriter;
        controlConnect = false;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    if(printWriter!=null){
                        printWriter.close();
                    }
                    if(outputStream != null){
                        outputStream.close();
                    }
                    if(socket!=null){
                        // The isClosed check matters because closing a socket's stream already
                        // closes the socket.
                        if(!socket.isClosed())
                            socket.close();
                    }
                    Log.e("clearConnection","success!");
                }catch(IOException e){
                    e.printStackTrace();
                    Log.e("clearConnection","fail!");
                }
            }
        });
    }

    public InputStream getInputStream(){
        try {
            // Returns the socket's stream, whose reads time out after 2000 ms once toConnect has
            // run, or null when there is no socket or the stream can't be had.
            if (socket != null)
                return socket.getInputStream();
        }catch(IOException e){
            e.printStackTrace();
        }
        return null;
    }

    public final class LocalBinder extends Binder {
        public ConnectService getService(){
            // Hands out the outer service object, which is usable only by clients in the same
            // process.
            return ConnectService.this;
        }
    }
}
