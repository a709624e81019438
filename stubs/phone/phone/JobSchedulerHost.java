/*
 * Phone stand-in (the host's part): the phone's job scheduler. Robolectric's
 * JobScheduler shadow records a job but drops the work given with enqueue and never runs a job.
 * This shadow keeps the work, and runQueuedWork runs it as the system does: it binds the job's
 * service, starts the job through the service's job engine (IJobService.startJob) and hands the
 * work out over the job's callback (dequeueWork, completeWork) until none is left; then the
 * service is destroyed. Register it with @Config(shadows = JobSchedulerHost.class).
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false, minSdk = Build.VERSION_CODES.O)
public class JobSchedulerHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {
	/** jobs with work not yet handed out, by job id */
	private static final Map<Integer, JobInfo> waiting = new LinkedHashMap<>();
	private static final Map<Integer, Deque<JobWorkItem>> work = new HashMap<>();

	@Implementation
	@Override
	public int enqueue(JobInfo job, JobWorkItem item) {
		synchronized (work) {
			waiting.put(job.getId(), job);
			work.computeIfAbsent(job.getId(), id -> new ArrayDeque<>()).add(item);
		}
		return super.enqueue(job, item);
	}

	@Resetter
	public static void reset() {
		synchronized (work) {
			waiting.clear();
			work.clear();
		}
	}

	public static boolean hasQueuedWork() {
		synchronized (work) {
			return !waiting.isEmpty();
		}
	}

	/**
	 * Runs each job that has work queued until its work is done (at most 10 s each); the main
	 * looper is idled meanwhile, as the job's service posts to it. Call it on the main thread.
	 */
	public static void runQueuedWork() throws InterruptedException {
		List<JobInfo> jobs;
		synchronized (work) {
			jobs = new ArrayList<>(waiting.values());
			waiting.clear();
		}
		for (JobInfo job : jobs) run(job);
	}

	@SuppressWarnings("unchecked")
	private static void run(JobInfo job) throws InterruptedException {
		Class<? extends Service> cls;
		try {
			cls = (Class<? extends Service>) Class.forName(job.getService().getClassName(), true,
					JobSchedulerHost.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no job service " + job.getService(), e);
		}
		Intent bind = new Intent().setComponent(job.getService());
		ServiceController<? extends Service> controller = Robolectric.buildService(cls, bind).create();
		IBinder engine = controller.get().onBind(bind);
		AtomicBoolean done = new AtomicBoolean();
		JobParameters params = new JobParameters(callback(job.getId(), done), null, job.getId(),
				job.getExtras(), job.getTransientExtras(), job.getClipData(), job.getClipGrantFlags(),
				false, job.isExpedited(), job.isUserInitiated(), null, null, null);
		try {
			IJobService.Stub.asInterface(engine).startJob(params);
		} catch (android.os.RemoteException e) {
			throw new IllegalStateException(e);
		}
		long end = System.currentTimeMillis() + 10_000;
		while (!done.get() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		Thread.sleep(5);
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
	}

	/** The system's side of a running job: hands out the job's queued work; none left ends the job. */
	private static IBinder callback(int jobId, AtomicBoolean done) {
		Binder binder = new Binder();
		IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
				new Class<?>[] {IJobCallback.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "asBinder":
						return binder;
					case "dequeueWork": {
						synchronized (work) {
							Deque<JobWorkItem> queue = work.get(jobId);
							JobWorkItem item = queue == null ? null : queue.poll();
							if (item == null) {
								work.remove(jobId);
								done.set(true);
							}
							return item;
						}
					}
					case "completeWork":
						return true;
					case "jobFinished":
						done.set(true);
						return null;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return "job callback " + jobId;
					default:
						return null;
					}
				});
		binder.attachInterface(callback, IJobCallback.class.getName());
		return binder;
	}
}
