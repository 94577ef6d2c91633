/*
 * Drives a table-defined state machine on an action pool: each state name maps to an Action and to
 * a row of next-state indices, and each step runs the state's action, reads the transition index
 * it stored in the DataMap and moves on until a negative state ends the run. Steps run either all
 * inside one pooled task or each as its own task queued under the current state's name. A static
 * list and lock limit how many machines live at once: fork blocks while too many exist, and reset
 * of a forked machine wakes waiting forks.
 */
package com.pelsavio.tmmssuite.core.sys;

import com.pelsavio.tmmssuite.core.app.StateListener;
import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.base.DataKey;
import com.pelsavio.tmmssuite.core.base.DataMap;
import com.pelsavio.optimizer.settings.text.MemoryUtil;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;

public class StateMachine {
    /**
     * Same key as Action.resultKey, so whatever an action stores as its result is read as the
     * transition to take.
     */
    public static final DataKey<Integer> stateKey;
    /**
     * Holds each constructed machine until its reset; its size drives isOverloaded.
     */
    static List<StateMachine> instances;
    /**
     * Shared by all machines: fork waits on the condition and reset of an awaited machine signals
     * it.
     */
    private static final Lock lock;
    private static final Condition lockCondition;
    /**
     * One wrapper reused for every step of a machine; whichever of dispatchAction or loopAction is
     * called first fixes its kind, and reset clears it.
     */
    Action cachedAction;
    com.pelsavio.tmmssuite.core.base.ActionPool owner;
    DataMap data;
    StateListener listener;
    int currentState;
    String stateNames[];
    int transitions[][];
    Map<String,Action> actions;
    int startState;
    boolean runToEnd;
    private boolean awaited;
    
    static{
        stateKey = Action.resultKey;
        instances = Collections.synchronizedList(new LinkedList());
        lock = new ReentrantLock();
        lockCondition = lock.newCondition();
    }
    
    /**
     * Up to 1000 live machines is never overloaded, more than 10000 always is, and in between the
     * low-memory check decides; e.g. 5000 machines count as overloaded only when memory is low.
     */
    private boolean isOverloaded(){
        
        int count = instances.size();
        if(count > 10000)
            return true;
        else if(count <= 1000)
            return false;
        else 
            return MemoryUtil.isLowMemory(AppContextProvider.getContext(AppContextHolder.context));        
    }
    
    
    /**
     * After a step that continues, the same wrapper is resubmitted under the new state's name, so
     * consecutive states can run on different pool queues.
     */
    private Action dispatchAction(){
        if(cachedAction == null){
            cachedAction = new Action(){

                @Override
                public boolean execute()
                {
                    if (step())
                        owner.submit(stateNames[currentState], StateMachine.this.dispatchAction());
                    return true;
                }
            };
        }
        return cachedAction;
    }
    
    /**
     * Runs every step inside one pool task until step returns false; the result is true only if
     * the run ended on a negative state.
     */
    private Action loopAction(){
        if(cachedAction == null){
            cachedAction = new Action(){
                @Override
                public boolean execute()
                {
                    do{
                        if(!step())
                            break;
                    }while(true);
                    return currentState < 0;
                }
            };
        }
        return cachedAction;
    }
    
    /**
     * Executes a clone of the current state's action and returns true only when the machine should
     * go on; a state with no action returns false without a reset.
     */
    private boolean step(){
        String stateName = stateNames[currentState];
        boolean proceed;
        if(actions.get(stateName) == null)
            proceed = false;
        else
        {
            Action action = actions.get(stateName).clone();
            proceed = true;
            
            // A listener returning false vetoes the step and resets the machine as failed before
            // the action runs.
            if(listener != null && !listener.onEvent(action.getName(), "BeforeTransition"))
            {
                reset(true);
                return false;
            }
            action.setData(data);
            proceed = action.execute();
            action.release();
            if(proceed)
            {
                // the action stores the 1-based index of the transition to take
                currentState = transitions[currentState][data.get(stateKey).intValue() - 1];
                // Removing the result keeps the next state from reading a stale transition.
                data.del(stateKey);
                if(currentState < 0)
                    proceed = false;
                if(!proceed)
                {
                    // Completion must come before reset, which nulls the data the completion
                    // action receives.
                    runCompletion();
                    reset(false);
                }            	  
              
            } else
            {
                reset(true);
                proceed = false;
            }
        }
        return proceed;
    }
    
    public void run(){
        if(runToEnd)
            runSync();
        else
            runAsync();
    }
    
    public void setListener(StateListener statelistener){
        listener = statelistener;
    }
    
    public void setData(DataMap datamap){
        data = datamap;
    }
    
    /**
     * The definition is a JSON array of rows, each a state name followed by its next-state
     * indices; [["load",1],["save",-1]] makes state 0 "load" go to state 1 and "save" end.
     * Malformed JSON clears both tables and throws IllegalArgumentException.
     */
    public void defineStates(String definition){
        
        try{
            JSONArray jsonarray = new JSONArray(definition);
            int i = jsonarray.length();
            stateNames = new String[i];
            transitions = new int[i][]; 
            for(int j = 0; j < i; j++)
            {
                JSONArray row = jsonarray.getJSONArray(j);
                stateNames[j] = row.getString(0);
                int k = row.length();
                transitions[j] = new int[k - 1];
                for(int l = 1; l < k; l++)
                    transitions[j][l - 1] = row.getInt(l);

            }
        }catch(JSONException jsonexception){
            jsonexception.printStackTrace();
            stateNames = null;
            transitions = null;
            throw new IllegalArgumentException((new StringBuilder("\"")).append(definition).append("\" is illegal statemachine definition").toString());
        }
      
    }
    
    public void putAction(String stateName, Action action){
        if(actions == null)
            actions = new HashMap();
        actions.put(stateName, action);
    }
    
    public void setRunToEnd(boolean flag){
        runToEnd = flag;
    }
    
    
    public void runAsync(){
        owner.submit(stateNames[currentState], dispatchAction());
    }
    /**
     * Detaches the machine from its data, pool and listener and drops it from instances, so it
     * cannot run again and no longer counts toward isOverloaded.
     */
    void reset(boolean failed){
        stateNames = null;
        transitions = null;
        data = null;
        cachedAction = null;
        owner = null;
        listener = null;
        instances.remove(this);
        if(awaited){
            try{
                lock.lock();
                awaited = false;
                instances.remove(this);
                // A failed run wakes every waiting fork, a normal end wakes one.
                if(failed)
                  lockCondition.signalAll();
                else
                  lockCondition.signal();
            } catch(IllegalMonitorStateException illegalmonitorstateexception){
                illegalmonitorstateexception.printStackTrace();
            }finally{
                lock.unlock();
            }
        } else {
            instances.remove(this);
        }
    }
    
    public void runSync(){
        owner.submit(stateNames[currentState], loopAction());
    }
    
    /**
     * The copy shares the action map and the state and transition arrays, gets no data and starts
     * at state 0 since currentState is not copied; call setData before run.
     */
    public StateMachine copy(){
        StateMachine statemachine = new StateMachine(owner);
        statemachine.actions = actions;
        statemachine.stateNames = stateNames;
        statemachine.transitions = transitions;
        statemachine.listener = listener;
        statemachine.cachedAction = null;
        statemachine.startState = startState;
        statemachine.runToEnd = runToEnd;
        return statemachine;
    }
    public StateMachine(com.pelsavio.tmmssuite.core.base.ActionPool actionpool){
        runToEnd = true;
        awaited = false;
        owner = actionpool;
        // Registering here is what makes each new machine count toward isOverloaded until its
        // reset.
        instances.add(this);
    }
    /**
     * Returns a copy marked awaited so its reset signals the condition; when overloaded it first
     * waits up to three minutes, copies whether signalled or timed out, and returns null if
     * interrupted.
     */
    public StateMachine fork(){
        StateMachine forked = null;
        if(isOverloaded())
        {
            // too many machines alive: wait until a running one finishes
            try {
                lock.lock();
                lockCondition.await(3L,TimeUnit.MINUTES);
                forked = copy();
            } catch(InterruptedException ex) {
                ex.printStackTrace();
            }finally{
                lock.unlock();
            }
        }
        else {
            forked = copy();
        }
 
        if(forked != null)
            forked.awaited = true;
        return forked;       
    }
    
    protected void runCompletion(){
      Action action = actions.get("completion");
      if(action != null)
      {
          Action action2 = action.clone();
          action2.setData(data);
          action2.execute();
          action2.release();
      }           
    }
}
