/*
 * Declares an abstract entry point whose static accessor looks up an a_2 instance by class, and
 * which turns an Intent into a Task of b_2.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public abstract class a_2 {
    public static synchronized a_2 a(){
        return com.google.firebase.b_2.d().a(a_2.class);
    }

    public abstract Task<b_2> a(@NonNull Intent intent);
}
