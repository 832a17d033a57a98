"""Stand-in for the product's watermark_cli.py.

python watermark_cli.py --logo <image> --input page1.png [page2.png ...]
Stamps the logo, half transparent and a fifth of the page wide, onto the bottom-right corner
of each page image, in place.
"""
import argparse
import json

from PIL import Image


def main():
    parser = argparse.ArgumentParser(prog="watermark_cli.py")
    parser.add_argument("--logo", required=True)
    parser.add_argument("--input", nargs="+", required=True)
    args = parser.parse_args()

    logo = Image.open(args.logo).convert("RGBA")
    for path in args.input:
        with Image.open(path) as source:
            page = source.convert("RGBA")
            file_format = source.format
        width = max(1, page.width // 5)
        height = max(1, logo.height * width // logo.width)
        stamp = logo.resize((width, height))
        stamp.putalpha(stamp.getchannel("A").point(lambda a: a // 2))
        margin = max(1, page.width // 50)
        page.alpha_composite(stamp, (page.width - width - margin, page.height - height - margin))
        (page if file_format == "PNG" else page.convert("RGB")).save(path, format=file_format)
    print(json.dumps({"logo": args.logo, "watermarked": len(args.input)}))


if __name__ == "__main__":
    main()
