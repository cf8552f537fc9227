// Stand-ins for the reCAPTCHA client library (a sign-in service): an action and the client that runs it.
package com.google.android.recaptcha

import com.google.android.gms.tasks.Task

class RecaptchaAction

interface RecaptchaTasksClient {
    fun executeTask(action: RecaptchaAction): Task<String>
}
