package com.pelsavio.tmmssuite.service;

import android.os.Bundle;

import java.io.Serializable;

/** A job's outcome as broadcast under "job_result": the job's data on success, the Integer error code on failure. */
public class JobResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    public T result = null;

    public static JobResult getJobResult(Bundle bundle) {
        return bundle == null ? null : (JobResult) bundle.getSerializable("job_result");
    }
}
