/* Bundled copy of the article pages' script, served offline instead of the network's. The pages
   work without it; the app's own bridge (res/raw/srfandroid.js) is injected separately. */
