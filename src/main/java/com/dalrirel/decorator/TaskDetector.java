/*
 * Wraps a TaskMessage and shows it only the first time its task id is seen. SolvedTaskDao keeps
 * the shown ids, and showOnce checks that record, saves the id, then shows the message.
 */
package com.dalrirel.decorator;

import android.content.Context;

import com.dalrirel.uapp.model.TaskMessage;
import com.dalrirel.uapp_contexhub_lib.SolvedTaskDao;
import com.dalrirel.utils.Log;

public class TaskDetector implements IOnce {
    private final String TAG = "TaskDetector";
    private TaskMessage mTaskMessage;

    public TaskDetector(TaskMessage taskMessage) {
        this.mTaskMessage = taskMessage;
    }

    public void setTaskMessage(TaskMessage taskMessage) {
        this.mTaskMessage = taskMessage;
    }

    @Override
    public void showOnce(Context context, boolean bShowCompleted) {

        // An id of -1, which MessageFactory uses when no solved_task_id is sent, is never shown
        // here.
        if (this.mTaskMessage != null
                &&this.mTaskMessage.getTaskId() != -1 && !SolvedTaskDao.hasShowCompleted(this.mTaskMessage.getTaskId())) {
            Log.d(TAG, "showOnce ");
            // The id is saved before the message is shown, so any later call for the same task id
            // fails the check above.
            SolvedTaskDao.saveSolvedTaskId(this.mTaskMessage.getTaskId());
            this.mTaskMessage.show(context, bShowCompleted);
        }
    }
}
