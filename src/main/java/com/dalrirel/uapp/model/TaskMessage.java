/*
 * A task-completion message built on RedirectMessage that carries a solved-task id and a coin
 * reward. showAlert turns the reward into a popup by starting UgethintActivity. showOnce skips any
 * solved-task id that SolvedTaskDao already reports as shown, and otherwise records the id and
 * calls the inherited show.
 */
package com.dalrirel.uapp.model;

import android.content.Context;
import android.content.Intent;

import com.dalrirel.uapp.UgethintActivity;
import com.dalrirel.uapp_contexhub_lib.SolvedTaskDao;
import com.dalrirel.utils.Log;

public class TaskMessage extends RedirectMessage {
    /**
     * Not set by the constructor, so it stays 0 until setTaskId is called.
     */
    private int taskId;
    private int solved_task_id;
    private int coinCount;

    public TaskMessage(int solvedTaskId, int messageId, int categoryId,String title, String content, int coin) {
        super(messageId, categoryId, title, content,null);
        setSolved_task_id(solvedTaskId);
        setCoinCount(coin);
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getSolved_task_id() {
        return solved_task_id;
    }

    public void setSolved_task_id(int solved_task_id) {
        this.solved_task_id = solved_task_id;
    }

    public int getCoinCount() {
        return coinCount;
    }

    public void setCoinCount(int coinCount) {
        this.coinCount = coinCount;
    }

    @Override
    protected Intent wrapIntent(Intent intent) {
        return intent;
    }

    @Override
    public void showAlert(Context context) {
        Log.d("BaseMessage","xkj 显示任务完成提示");
        // A zero reward ends here, so no popup activity is started for it.
        if(coinCount == 0) {
            Log.w("BaseMessage","任务奖励为0");
            return;
        }
        Intent intent = new Intent(context, UgethintActivity.class);
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("count", String.valueOf(getCoinCount()));
        intent.putExtra("title", getTitle());
        context.startActivity(intent);
    }

    public void showOnce(Context  context,boolean isTop) {
        if(SolvedTaskDao.hasShowCompleted(getSolved_task_id())) {
            return;
        }
        Log.d("BaseMessage","showOnce " + getSolved_task_id());
        // The id is recorded before show runs, so a repeated call with the same id returns at the
        // check above even if showing throws.
        SolvedTaskDao.saveSolvedTaskId(getSolved_task_id());
        show(context,isTop);
    }
}
