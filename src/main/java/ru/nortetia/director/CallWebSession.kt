/*
 * Keeps one process-wide WebView for the call page, bound to one user id, and mirrors the call
 * state that the page reports. obtain hands out that view and points its context wrapper at the
 * caller. On a new view, it also registers a listener that turns 'ready', 'state' and 'error'
 * messages from the trusted origin into field updates and callbacks. accept and hangup call into
 * page script only after 'ready', and navigating resets that flag. clear destroys the view, resets
 * all fields and wipes cookies and web storage.
 */
package ru.nortetia.director

import android.content.Context
import android.content.MutableContextWrapper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.lang.ref.WeakReference
import org.json.JSONObject

object CallWebSession {
    var web:WebView?=null
        private set
    var ownerUid=0
        private set
    @Volatile var active=false
        private set
    var ready=false
        private set
    var sessionId=0
        private set
    var channelId=0
        private set
    var title="Sample App"
        private set
    var listener:WeakReference<CommunicationActivity>?=null

    fun navigating(){ready=false}

    fun obtain(context:Context,uid:Int):Pair<WebView,Boolean>{
        // A different uid discards the previous user's view and browser data first.
        if(ownerUid!=uid)clear()
        web?.let{host->
            (host.context as MutableContextWrapper).baseContext=context
            return host to true
        }
        val view=WebView(MutableContextWrapper(context))
        web=view
        ownerUid=uid
        ready=false
        if(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)){
            // Without this feature no listener exists, so ready stays false and accept and hangup
            // do nothing.
            WebViewCompat.addWebMessageListener(view,"NortetiaNativeCalls",setOf(CommunicationPolicy.ORIGIN)){hostView,message,origin,mainFrame,_->
                if(mainFrame&&CommunicationPolicy.trusted(origin.toString())&&CommunicationPolicy.trusted(hostView.url))try{
                    val event=JSONObject(message.data ?: "{}")
                    when(event.optString("type")){
                        "ready"->{
                            ready=true
                            listener?.get()?.onCallBridgeReady()
                        }
                        "state"->{
                            val previous=active
                            active=event.optBoolean("active")
                            // Session and channel ids fall back to 0 whenever the call is
                            // inactive.
                            sessionId=if(active)event.optInt("session_id") else 0
                            channelId=if(active)event.optInt("channel_id") else 0
                            title=event.optString("title","Sample App").take(100)
                            // The previous value lets CallService see the transition, for example
                            // false to true.
                            CallService.instance?.webStateChanged(previous,active)
                            listener?.get()?.onCallStateChanged()
                        }
                        "error"->listener?.get()?.onCallError(event.optString("message","Не удалось принять звонок"))
                    }
                }catch(_:Exception){}
            }
        }
        return view to false
    }

    fun accept(event:CallEvent){
        // Does nothing until the bridge is ready or while a call is already active.
        if(!ready||active)return
        val currentWeb=web?:return
        // Generation becomes a quoted JS string, and json() is embedded as an object literal.
        val quotedGeneration=JSONObject.quote(event.generation)
        currentWeb.evaluateJavascript("window.NortetiaCallControl?.accept(${event.json()},$quotedGeneration);",null)
    }

    fun hangup(){
        if(ready)web?.evaluateJavascript("window.NortetiaCallControl?.hangup();",null)
    }

    fun clear(){
        // The listener is notified before it is dropped below.
        listener?.get()?.onCallSessionCleared()
        web?.let{host->
            (host.parent as? ViewGroup)?.removeView(host)
            host.stopLoading()
            host.clearCache(true)
            host.destroy()
        }
        web=null
        ownerUid=0
        active=false
        sessionId=0
        channelId=0
        ready=false
        listener=null
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
    }
}
