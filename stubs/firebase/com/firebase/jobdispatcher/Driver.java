// Stand-in for Google's Firebase JobDispatcher library, which is not served here.
package com.firebase.jobdispatcher;

public interface Driver {

    int schedule(Job job);
}
