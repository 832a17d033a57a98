"""Stand-in for the product's tiff-cli console script.

tiff-cli --output F --dpi N --compression C --photometric P --bit-depth N
         [--baseline-json F] --input f1.png [f2.png ...]
Writes one multi-page TIFF with Pillow. The baseline JSON goes into the ImageDescription tag;
its well-known keys (artist, copyright, software, make, model, documentName, hostComputer,
dateTime) also go into their own baseline tags.
"""
import argparse
import json

from PIL import Image, TiffImagePlugin

COMPRESSION = {"lzw": "tiff_lzw", "none": None, "raw": None, "deflate": "tiff_adobe_deflate",
               "zip": "tiff_adobe_deflate", "packbits": "packbits", "group4": "group4",
               "ccitt_g4": "group4", "jpeg": "jpeg"}
BASELINE_TAGS = {"documentname": 269, "make": 271, "model": 272, "software": 305,
                 "datetime": 306, "artist": 315, "hostcomputer": 316, "copyright": 33432}


def page_mode(photometric, bit_depth):
    if bit_depth == 1 or photometric.lower() in ("bilevel", "bw", "1"):
        return "1"
    if photometric.lower() in ("rgb", "color", "colour"):
        return "RGB"
    return "L"


def main():
    parser = argparse.ArgumentParser(prog="tiff-cli")
    parser.add_argument("--output", required=True)
    parser.add_argument("--dpi", type=int, default=600)
    parser.add_argument("--compression", default="lzw")
    parser.add_argument("--photometric", default="grayscale")
    parser.add_argument("--bit-depth", type=int, default=8)
    parser.add_argument("--baseline-json")
    parser.add_argument("--input", nargs="+", required=True)
    args = parser.parse_args()

    compression = args.compression.lower()
    if compression not in COMPRESSION:
        parser.error("unsupported compression: " + args.compression)
    mode = page_mode(args.photometric, args.bit_depth)
    if COMPRESSION[compression] == "group4":
        mode = "1"
    pages = [Image.open(path).convert(mode) for path in args.input]

    info = TiffImagePlugin.ImageFileDirectory_v2()
    if args.baseline_json:
        with open(args.baseline_json, encoding="utf-8") as handle:
            baseline = json.load(handle)
        info[270] = json.dumps(baseline, ensure_ascii=False)
        for key, value in baseline.items():
            tag = BASELINE_TAGS.get(key.lower())
            if tag and isinstance(value, (str, int, float)):
                info[tag] = str(value)

    pages[0].save(args.output, format="TIFF", save_all=True, append_images=pages[1:],
                  compression=COMPRESSION[compression], dpi=(args.dpi, args.dpi), tiffinfo=info)
    print(json.dumps({"output": args.output, "pages": len(pages), "dpi": args.dpi,
                      "compression": compression, "mode": mode}))


if __name__ == "__main__":
    main()
