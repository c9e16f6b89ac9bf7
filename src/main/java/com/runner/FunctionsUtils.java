/*
 * Routes string actions from the app layer. startKeyBoard, the only one, forces the soft keyboard
 * open through the shared app.imm input manager.
 */
package com.runner;

import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;

public class FunctionsUtils {

    public String execute(String action, JSONArray args)  {

        try {
            if (action.equals("startKeyBoard")) {
                startKeyBoard();
                return "";
            }
        }catch (Exception err){
            err.printStackTrace();
            return err.getMessage();
        }
        // Reached only for unknown actions. A handled action returns empty text instead.
        return "Ação não encontrada";
    }

    public void startKeyBoard(){
        try {
            app.imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }catch (Exception err){
            err.printStackTrace();
        }
    }
}
