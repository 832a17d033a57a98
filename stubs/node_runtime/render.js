// Stand-in for the product's node_runtime (shared part of templateToPdf.js, templateToImage.js
// and templateToHtml.js): renders an EJS template with the JSON data file and opens the result
// in headless Chromium through puppeteer-core.
'use strict';
const fs = require('fs');
const os = require('os');
const path = require('path');
const url = require('url');
const ejs = require('ejs');

function renderHtml(dataPath, templatePath) {
  const data = JSON.parse(fs.readFileSync(dataPath, 'utf8'));
  const template = fs.readFileSync(templatePath, 'utf8');
  return ejs.render(template, data, { filename: path.resolve(templatePath) });
}

// The <config> argument may be a JSON file with width/height, an assets folder or anything
// else (the template itself): use what it holds.
function readConfig(configPath) {
  const config = { width: 800, height: 1100, assetsDir: null };
  if (!configPath || !fs.existsSync(configPath)) return config;
  if (fs.statSync(configPath).isDirectory()) {
    config.assetsDir = path.resolve(configPath);
    return config;
  }
  try {
    const json = JSON.parse(fs.readFileSync(configPath, 'utf8'));
    if (Number(json.width) > 0) config.width = Math.round(Number(json.width));
    if (Number(json.height) > 0) config.height = Math.round(Number(json.height));
  } catch (e) {
    // not JSON: nothing to take from it
  }
  return config;
}

// Opens the rendered page from a temporary file, so relative asset paths resolve against the
// assets folder (or the template's folder).
async function withPage(html, baseDir, viewport, work) {
  const puppeteer = require('puppeteer-core');
  const browser = await puppeteer.launch({
    executablePath: process.env.PUPPETEER_EXECUTABLE_PATH || '/usr/bin/chromium',
    headless: true,
    args: ['--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run',
      '--disable-background-networking', '--disable-component-update', '--disable-sync',
      '--allow-file-access-from-files'],
  });
  const tmp = path.join(fs.mkdtempSync(path.join(os.tmpdir(), 'gritmold-page-')), 'page.html');
  const base = '<base href="' + url.pathToFileURL(baseDir + path.sep).href + '">';
  fs.writeFileSync(tmp, /<head[^>]*>/i.test(html) ? html.replace(/<head[^>]*>/i, (m) => m + base) : base + html);
  try {
    const page = await browser.newPage();
    await page.setViewport(viewport);
    await page.goto(url.pathToFileURL(tmp).href, { waitUntil: 'load' });
    return await work(page);
  } finally {
    await browser.close();
    fs.rmSync(path.dirname(tmp), { recursive: true, force: true });
  }
}

function run(main) {
  main().then(() => process.exit(0), (err) => {
    console.error(err && err.stack ? err.stack : String(err));
    process.exit(1);
  });
}

module.exports = { renderHtml, readConfig, withPage, run };
