/*
 * Declares the Dagger component tree Hilt builds for the app: one root singleton component and
 * subcomponents for retained activity state, view models, activities, fragments, views and
 * services. Parent-child links come only from the builder modules at the end: each names one child
 * subcomponent and binds Hilt's generic builder interface to that child's Builder, and the
 * component that installs the module becomes the parent. The tree is SingletonC over
 * ActivityRetainedC and ServiceC, ActivityRetainedC over ViewModelC and ActivityC, ActivityC over
 * FragmentC and ViewC, and FragmentC over ViewWithFragmentC. Components implement entry-point and
 * injector interfaces so Hilt's runtime managers can reach builders, factories and inject methods.
 */
package com.meldenor.stream;

import com.meldenor.stream.core.camera.HiltWrapper_CameraModule;
import com.meldenor.stream.core.streaming.di.StreamingModule;
import com.meldenor.stream.service.StreamStopReceiver_GeneratedInjector;
import com.meldenor.stream.service.StreamingService_GeneratedInjector;
import com.meldenor.stream.twitch.TwitchModule;
import com.meldenor.stream.ui.AdaptiveBitrateViewModel_HiltModules;
import com.meldenor.stream.ui.BackupViewModel_HiltModules;
import com.meldenor.stream.ui.ColorGradeViewModel_HiltModules;
import com.meldenor.stream.ui.DisplaySettingsViewModel_HiltModules;
import com.meldenor.stream.ui.KickChatViewModel_HiltModules;
import com.meldenor.stream.ui.PipSettingsViewModel_HiltModules;
import com.meldenor.stream.ui.PreviewViewModel_HiltModules;
import com.meldenor.stream.ui.RumbleStatusViewModel_HiltModules;
import com.meldenor.stream.ui.StreamSettingsViewModel_HiltModules;
import com.meldenor.stream.ui.ThemeViewModel_HiltModules;
import com.meldenor.stream.ui.ThirdPartyEmoteModule;
import com.meldenor.stream.ui.TwitchChatViewModel_HiltModules;
import com.meldenor.stream.ui.WebSourcesViewModel_HiltModules;
import com.meldenor.stream.ui.YouTubeChatViewModel_HiltModules;
import com.meldenor.stream.ui.YouTubeStatusViewModel_HiltModules;
import com.meldenor.stream.update.UpdateModule;
import com.meldenor.stream.update.UpdateViewModel_HiltModules;
import com.meldenor.stream.websource.AudioWebSourceHostModule;
import com.meldenor.stream.whatsnew.WhatsNewViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Serves only as a namespace for the nested components and modules; the private constructor keeps
 * it from being instantiated.
 */
public final class MeldeNorApp_HiltComponents {
    private MeldeNorApp_HiltComponents() {
    }

    @Subcomponent(
        modules = {
            WhatsNewViewModel_HiltModules.KeyModule.class,
            BackupViewModel_HiltModules.KeyModule.class,
            DisplaySettingsViewModel_HiltModules.KeyModule.class,
            PipSettingsViewModel_HiltModules.KeyModule.class,
            ThemeViewModel_HiltModules.KeyModule.class,
            YouTubeStatusViewModel_HiltModules.KeyModule.class,
            RumbleStatusViewModel_HiltModules.KeyModule.class,
            YouTubeChatViewModel_HiltModules.KeyModule.class,
            ColorGradeViewModel_HiltModules.KeyModule.class,
            TwitchChatViewModel_HiltModules.KeyModule.class,
            WebSourcesViewModel_HiltModules.KeyModule.class,
            KickChatViewModel_HiltModules.KeyModule.class,
            PreviewViewModel_HiltModules.KeyModule.class,
            StreamSettingsViewModel_HiltModules.KeyModule.class,
            UpdateViewModel_HiltModules.KeyModule.class,
            AdaptiveBitrateViewModel_HiltModules.KeyModule.class,
            HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
            HiltWrapper_ActivitySavedStateHandleModule.class,
            ViewModelCBuilderModule.class,
            ActivityCBuilderModule.class
        }
    )
    @ActivityRetainedScoped
    public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
        // Dagger generates this builder's implementation; ActivityRetainedCBuilderModule binds it
        // to ActivityRetainedComponentBuilder, the type reached through the entry point SingletonC
        // implements.
        @Subcomponent.Builder
        interface Builder extends ActivityRetainedComponentBuilder {
        }
    }

    @Subcomponent(
        modules = {
            WhatsNewViewModel_HiltModules.BindsModule.class,
            BackupViewModel_HiltModules.BindsModule.class,
            DisplaySettingsViewModel_HiltModules.BindsModule.class,
            PipSettingsViewModel_HiltModules.BindsModule.class,
            ThemeViewModel_HiltModules.BindsModule.class,
            HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
            YouTubeStatusViewModel_HiltModules.BindsModule.class,
            RumbleStatusViewModel_HiltModules.BindsModule.class,
            YouTubeChatViewModel_HiltModules.BindsModule.class,
            ColorGradeViewModel_HiltModules.BindsModule.class,
            TwitchChatViewModel_HiltModules.BindsModule.class,
            WebSourcesViewModel_HiltModules.BindsModule.class,
            KickChatViewModel_HiltModules.BindsModule.class,
            PreviewViewModel_HiltModules.BindsModule.class,
            StreamSettingsViewModel_HiltModules.BindsModule.class,
            UpdateViewModel_HiltModules.BindsModule.class,
            AdaptiveBitrateViewModel_HiltModules.BindsModule.class
        }
    )
    @ViewModelScoped
    public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
        // Bound to ViewModelComponentBuilder by ViewModelCBuilderModule, which ActivityRetainedC
        // installs.
        @Subcomponent.Builder
        interface Builder extends ViewModelComponentBuilder {
        }
    }

    /**
     * Child of ActivityRetainedC and parent of FragmentC and ViewC. Implementing
     * MainActivity_GeneratedInjector places injectMainActivity on this component, so
     * MainActivity's fields are filled from activity-scoped bindings and everything above them.
     * The other entry points let Hilt's managers obtain default view model factories and the
     * fragment and view builders from an activity's component.
     */
    @Subcomponent(
        modules = {
            FragmentCBuilderModule.class,
            ViewCBuilderModule.class,
            HiltWrapper_ActivityModule.class,
            HiltWrapper_DefaultViewModelFactories_ActivityModule.class
        }
    )
    @ActivityScoped
    public abstract static class ActivityC implements MainActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
        // Bound to ActivityComponentBuilder by ActivityCBuilderModule, which ActivityRetainedC
        // installs.
        @Subcomponent.Builder
        interface Builder extends ActivityComponentBuilder {
        }
    }

    /**
     * Child of ActivityC; it installs only the builder module for ViewWithFragmentC and implements
     * no generated injector interface, only factory and builder entry points.
     */
    @Subcomponent(modules = ViewWithFragmentCBuilderModule.class)
    @FragmentScoped
    public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
        /**
         * Bound to FragmentComponentBuilder by FragmentCBuilderModule, which ActivityC installs.
         */
        @Subcomponent.Builder
        interface Builder extends FragmentComponentBuilder {
        }
    }

    @Subcomponent
    @ViewScoped
    public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
        /**
         * Bound to ViewWithFragmentComponentBuilder by ViewWithFragmentCBuilderModule in
         * FragmentC.
         */
        @Subcomponent.Builder
        interface Builder extends ViewWithFragmentComponentBuilder {
        }
    }

    /**
     * Leaf directly under ActivityC, installing no modules.
     */
    @Subcomponent
    @ViewScoped
    public abstract static class ViewC implements ViewComponent, GeneratedComponent {
        /**
         * Bound to ViewComponentBuilder by ViewCBuilderModule in ActivityC.
         */
        @Subcomponent.Builder
        interface Builder extends ViewComponentBuilder {
        }
    }

    @Subcomponent
    @ServiceScoped
    public abstract static class ServiceC implements StreamingService_GeneratedInjector, ServiceComponent, GeneratedComponent {
        /**
         * Bound to ServiceComponentBuilder by ServiceCBuilderModule, reached through the entry
         * point SingletonC implements.
         */
        @Subcomponent.Builder
        interface Builder extends ServiceComponentBuilder {
        }
    }

    @jakarta.inject.Singleton
    @javax.inject.Singleton
    @Component(
        modules = {
            ApplicationContextModule.class,
            AudioWebSourceHostModule.class,
            ActivityRetainedCBuilderModule.class,
            ServiceCBuilderModule.class,
            HiltWrapper_CameraModule.class,
            HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
            StreamingModule.class,
            ThirdPartyEmoteModule.class,
            TwitchModule.class,
            UpdateModule.class
        }
    )
    public abstract static class SingletonC implements MeldeNorApp.AppEntryPoint, MeldeNorApp_GeneratedInjector, StreamStopReceiver_GeneratedInjector, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
    }

    @Module(subcomponents = ViewWithFragmentC.class)
    interface ViewWithFragmentCBuilderModule {
        @Binds
        ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
    }

    /**
     * Installed by ActivityC, making FragmentC its child.
     */
    @Module(subcomponents = FragmentC.class)
    interface FragmentCBuilderModule {
        @Binds
        FragmentComponentBuilder bind(FragmentC.Builder builder);
    }

    /**
     * Installed by ActivityC, making ViewC its child.
     */
    @Module(subcomponents = ViewC.class)
    interface ViewCBuilderModule {
        @Binds
        ViewComponentBuilder bind(ViewC.Builder builder);
    }

    /**
     * Installed by ActivityRetainedC, so each view model component descends from a
     * retained-activity component.
     */
    @Module(subcomponents = ViewModelC.class)
    interface ViewModelCBuilderModule {
        @Binds
        ViewModelComponentBuilder bind(ViewModelC.Builder builder);
    }

    /**
     * Installed by ActivityRetainedC, making ActivityC its child.
     */
    @Module(subcomponents = ActivityC.class)
    interface ActivityCBuilderModule {
        @Binds
        ActivityComponentBuilder bind(ActivityC.Builder builder);
    }

    /**
     * Installed by SingletonC, making ActivityRetainedC its child.
     */
    @Module(subcomponents = ActivityRetainedC.class)
    interface ActivityRetainedCBuilderModule {
        @Binds
        ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
    }

    /**
     * Installed by SingletonC, making ServiceC its child.
     */
    @Module(subcomponents = ServiceC.class)
    interface ServiceCBuilderModule {
        @Binds
        ServiceComponentBuilder bind(ServiceC.Builder builder);
    }
}
