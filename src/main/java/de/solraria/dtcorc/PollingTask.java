/*
 * Polls the gateway with 22FD02 every 500 ms on the looper of the thread that built it, passing
 * each reply, error and retry on to the wrapped listener. start and stop toggle an AtomicBoolean,
 * so repeated starts post only one callback, and run checks the flag before sending and
 * rescheduling. GatewayConnection keeps one entry per listener, so polls that outpace replies
 * replace each other in the queue.
 */
package de.solraria.dtcorc;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public class PollingTask implements GatewayConnection.CommandListener, Runnable{
    protected int counter=0;
    private GatewayConnection.CommandListener listener;
    private Handler handler;
    private AtomicBoolean running;
    private GatewayConnection connection;


    public PollingTask(GatewayConnection.CommandListener cmdListener, GatewayConnection connection){
        this.listener =cmdListener;
        this.connection = connection;
        handler = new Handler();
        running = new AtomicBoolean(false);
    }

    public int incrementCount(){
        counter++;
        return counter;
    }

    public void resetCount(){
        counter = 0;
    }

    @Override
    public void onReply(String command, String data){
        if(listener != null){
            listener.onReply(command,data);
        }
    }

    public void stop(){
        running.compareAndSet(true, false);
        handler.removeCallbacks(this);
    }

    @Override
    public void onError(String command, String data){
        if(listener != null)
            listener.onError(command, data);
    }

    public void start(){
        if (!running.getAndSet(true)) {
            handler.postDelayed(this, 500);
        }
    }

    @Override
    public void onRetry(String data){
        if(listener != null){
            listener.onRetry(data);
        }
    }

    @Override
    public void run(){
        if(true == running.get()){
            connection.sendCommand(this, "22FD02", null);
            handler.postDelayed(this,500);
        }
    }
}
